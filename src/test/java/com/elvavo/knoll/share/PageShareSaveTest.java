package com.elvavo.knoll.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.exifinterface.media.ExifInterface;

import com.elvavo.knoll.R;
import com.elvavo.knoll.activity.WebViewActivity;
import com.elvavo.knoll.internal.ActivityResolver;
import com.elvavo.knoll.internal.SdkWebViewClient;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

/** Share, save and pick jobs, each sent as the page sends it: a message:// command. */
@RunWith(RobolectricTestRunner.class)
public class PageShareSaveTest {
    /**
     * Base64 of a PNG image, used both inside data: URLs and, decoded, as the expected stored
     * bytes.
     */
    private static final String PNG_B64 = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
    private static final byte[] PNG = Base64.getDecoder().decode(PNG_B64);
    /**
     * Loaded before each test; its host is where picked files are served back under __sdk_pick__.
     */
    private static final String PAGE = "https://game.example/play/index.html";

    private WebViewActivity activity;
    private ShadowContentResolver resolver;
    /**
     * Set only by tests that serve downloads, and stopped in tearDown when present.
     */
    private HttpServer server;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        // Gives the WebView a current URL, so jobs that depend on the page's host have one.
        WebViewActivity.getWebView().loadUrl(PAGE);
        resolver = shadowOf(activity.getContentResolver());
    }

    @After
    public void tearDown() {
        // One test points the resolver at a separate activity, and this static field would
        // otherwise carry it into later tests.
        ActivityResolver.currentActivity = null;
        if (server != null) server.stop(0);
    }

    /**
     * With WhatsApp installed, tapping the third of five channels sends ACTION_SEND to that
     * package. The intent carries the text, comma intact, and a file-provider URI for the decoded
     * image written under the external cache's share folder. The page is told which channel was
     * used, and the panel is dismissed.
     */
    @Test
    public void shareAppShowsPanelAndSendsImageToChosenChannel() throws Exception {
        install("com.whatsapp");
        page("shareApp,Join me, now,data:image/png;base64," + PNG_B64);
        ViewGroup row = awaitPanelRow();
        assertEquals(5, row.getChildCount());
        row.getChildAt(2).performClick(); // WhatsApp

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("Join me, now", sent.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(activity.getPackageName() + ".file-provider", stream.getAuthority());
        File shared = new File(new File(activity.getExternalCacheDir(), "share"), stream.getLastPathSegment());
        assertArrayEquals(PNG, Files.readAllBytes(shared.toPath()));
        assertTrue(js().contains("(\"WHATSAPP\",\""));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Covers three outcomes: a command with too few arguments shows no panel; tapping X (index 0)
     * while it is not installed opens its store page and reports SHARE_FAILED; cancelling a second
     * panel reports SHARE_CLOSED.
     */
    @Test
    public void shareAppMissingAppOpensStoreAndCancelReportsClosed() throws Exception {
        page("shareApp,hi"); // too few args: no panel
        ShadowLooper.idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());

        page("shareApp,hi,data:image/png;base64," + PNG_B64);
        awaitPanelRow().getChildAt(0).performClick(); // X, not installed
        assertEquals("market://details?id=com.twitter.android",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // callOf yields only the tail of the generated call, hence endsWith.
        assertTrue(js().endsWith(callOf("SHARE_FAILED")));

        Dialog first = ShadowDialog.getLatestDialog();
        page("shareApp,hi,data:image/png;base64," + PNG_B64);
        // Waits for a new Dialog instance, since the first panel stays the latest dialog until the
        // second is shown.
        await(() -> ShadowDialog.getLatestDialog() != first);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvCancel).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(js().endsWith(callOf("SHARE_CLOSED")));
    }

    /**
     * The last argument names the file. Saving a data URL inserts a row named qr.png under
     * Pictures/Poker and writes the decoded bytes, then an update sets IS_PENDING to 0 to finish
     * the item.
     */
    @Test
    public void saveShareImageStoresDataUrlInGallery() throws Exception {
        ByteArrayOutputStream stored = capture(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        page("saveShareImage,data:image/png;base64," + PNG_B64 + ",qr.png");
        await(() -> "已保存到相册".equals(ShadowToast.getTextOfLatestToast()));
        ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("qr.png", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Pictures/Poker", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertArrayEquals(PNG, stored.toByteArray());
        assertEquals(Integer.valueOf(0),
                resolver.getUpdateStatements().get(0).getContentValues().getAsInteger(MediaStore.MediaColumns.IS_PENDING));
    }

    /**
     * The server answers only /qr.png, so /gone.png gets a 404; the failure toast appears and no
     * MediaStore row is inserted.
     */
    @Test
    public void saveShareImageFailedDownloadStoresNothing() throws Exception {
        String base = serve("/qr.png", null, PNG);
        page("saveShareImage," + base + "/gone.png");
        await(() -> "保存失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(resolver.getInsertStatements().isEmpty());
    }

    /**
     * The name comes from Content-Disposition, the folder is Pictures and the MIME type image/png,
     * and the stored bytes carry an EXIF DateTimeOriginal, so the saver dates the image.
     */
    @Test
    public void saveFileNamesFromDispositionAndDatesTheImage() throws Exception {
        // filename followed by filename*: the quoted name must survive the ';'
        String base = serve("/dl?id=4", "attachment; filename=\"photo.png\"; filename*=UTF-8''photo.png", PNG);
        ByteArrayOutputStream stored = capture(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        page("saveFile," + base + "/dl?id=4");
        await(() -> "图片已保存".equals(ShadowToast.getTextOfLatestToast()));
        ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("photo.png", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Pictures", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals("image/png", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // Reads EXIF from the bytes actually written through the captured stream.
        ExifInterface exif = new ExifInterface(new ByteArrayInputStream(stored.toByteArray()));
        assertNotNull(exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL));
    }

    @Test
    public void saveFileSendsThePageCookieOnlyToItsOwnHost() throws Exception {
        Map<String, String> cookies = new ConcurrentHashMap<>();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String other = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/", ex -> {
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            // The Host header is split at ':' so each host is keyed without its port; a missing
            // Cookie header is recorded as "", so an absent key means the host was never
            // requested.
            cookies.put(ex.getRequestHeaders().getFirst("Host").split(":")[0], cookie == null ? "" : cookie);
            boolean first = ex.getRequestURI().getPath().equals("/a.png");
            if (first) ex.getResponseHeaders().add("Location", other + "/photo.png");
            // The first path gets a redirect with no body (-1); any other path gets the PNG with
            // its exact length.
            ex.sendResponseHeaders(first ? 302 : 200, first ? -1 : PNG.length);
            if (!first) ex.getResponseBody().write(PNG);
            ex.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/a.png";
        CookieManager.getInstance().setCookie(url, "session=s1");
        // Registered so the save can complete and show its toast.
        capture(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        page("saveFile," + url);
        await(() -> "图片已保存".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("session=s1", cookies.get("127.0.0.1"));
        assertEquals("", cookies.get("localhost"));
    }

    /**
     * An ftp URL is refused with a toast, and nothing is inserted.
     */
    @Test
    public void saveFileRejectsNonHttpUrl() {
        page("saveFile,ftp://127.0.0.1/a.png");
        ShadowLooper.idleMainLooper();
        assertEquals("不支持的文件地址", ShadowToast.getTextOfLatestToast());
        assertTrue(resolver.getInsertStatements().isEmpty());
    }

    /**
     * The request id comes first and everything after it, commas included, forms the URL, since
     * the server answers only the exact target. The page gets a JSON reply with success, the row
     * is clip.mp4 in Movies, and mvhd's creation time is rewritten to the present.
     */
    @Test
    public void saveVideoStoresMovieWithFreshDatesAndAnswersPage() throws Exception {
        // The URL holds a comma, and the MP4 has a 64-bit mdat before moov.
        String base = serve("/v/clip.mp4?tag=a,b", null, mp4WithLargeMdat());
        ByteArrayOutputStream stored = capture(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        page("saveVideo,rid7," + base + "/v/clip.mp4?tag=a,b");
        await(() -> js() != null && js().contains("rid7"));
        JSONObject reply = reply();
        assertEquals("rid7", reply.getString("requestId"));
        assertTrue(reply.toString(), reply.getBoolean("success"));
        ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("clip.mp4", row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Movies", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        // Reads the 32-bit creation time at byte 60 as unsigned; it was 0 in the input.
        long mvhdCreated = ByteBuffer.wrap(stored.toByteArray()).getInt(60) & 0xffffffffL;
        // MP4 times count seconds from 1904, so adding the 1904–1970 offset turns Unix seconds
        // into that scale; within 60 s of now counts as patched.
        long nowMac = System.currentTimeMillis() / 1000L + 2_082_844_800L;
        assertTrue("mvhd not patched: " + mvhdCreated, Math.abs(nowMac - mvhdCreated) < 60);
    }

    /**
     * saveVideo with only a request id produces no page call, so the last evaluated JavaScript is
     * unchanged; a non-HTTP URL gets a reply with success false and error "unsupported url".
     */
    @Test
    public void saveVideoAnswersErrorsToPage() throws Exception {
        String before = js();
        page("saveVideo,rid8"); // too few args: no answer
        assertEquals(before, js());
        page("saveVideo,rid9,ftp://127.0.0.1/x.mp4");
        ShadowLooper.idleMainLooper();
        JSONObject reply = reply();
        assertEquals("rid9", reply.getString("requestId"));
        assertFalse(reply.getBoolean("success"));
        assertEquals("unsupported url", reply.getString("error"));
    }

    /**
     * The page asks to pick (rid11, photo, 1), and the test answers the chooser with a content URI
     * whose stream yields PNG. The reply lists an asset whose uri is on the page host under
     * __sdk_pick__. A fresh SdkWebViewClient serves it with 200 and fileSize bytes, while an
     * unknown name gets 404 with a wildcard CORS header.
     */
    @Test
    public void pickImageServesPickedFileToPage() throws Exception {
        Uri picked = Uri.parse("content://com.example.gallery/images/9");
        resolver.registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(PNG));
        page("pickImage,rid11,photo,1");
        ShadowLooper.idleMainLooper();
        // The picker is started for a result through an ACTION_CHOOSER intent, which is answered
        // below as if a file was chosen.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        await(() -> js() != null && js().contains("rid11"));

        JSONObject asset = reply().getJSONArray("assets").getJSONObject(0);
        String url = asset.getString("uri");
        assertTrue(url, url.startsWith("https://game.example/__sdk_pick__/"));
        // A separate client built with null still finds the pick, so the lookup does not depend on
        // the page's own client instance.
        SdkWebViewClient client = new SdkWebViewClient(null);
        WebResourceResponse ok = client.shouldInterceptRequest(WebViewActivity.getWebView(), get(url));
        assertEquals(200, ok.getStatusCode());
        assertEquals(asset.getInt("fileSize"), ok.getData().readAllBytes().length);
        WebResourceResponse miss = client.shouldInterceptRequest(WebViewActivity.getWebView(),
                get("https://game.example/__sdk_pick__/none.png"));
        assertEquals(404, miss.getStatusCode());
        assertEquals("*", miss.getResponseHeaders().get("Access-Control-Allow-Origin"));
    }

    /**
     * With the resolver's current activity set to a plain AppCompatActivity instead of the page,
     * the pick is answered at once with errorCode unsupported_host and no chooser is launched.
     */
    @Test
    public void pickImageFromOtherHostAnswersUnsupportedHost() throws Exception {
        ActivityResolver.currentActivity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        page("pickImage,rid12");
        JSONObject reply = reply();
        assertEquals("rid12", reply.getString("requestId"));
        assertEquals("unsupported_host", reply.getString("errorCode"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    // ---- helpers ----

    private static void page(String command) {
        // Sent without encoding, so arguments reach the handler exactly as written;
        // handleCustomScheme must claim the URL.
        assertTrue(SdkWebViewClient.handleCustomScheme("message://" + command));
    }

    private static String js() {
        return shadowOf(WebViewActivity.getWebView()).getLastEvaluatedJavascript();
    }

    /** The call of the event's page method with no arguments, as the invoker writes it. */
    private static String callOf(String event) {
        // Asserts that the event has a page method, so a blank name cannot make the tail match by
        // accident.
        String method = com.elvavo.knoll.internal.BridgeEvent.valueOf(event).methodName(2);
        assertFalse(event + " has no page method", method.isEmpty());
        // Tail of the generated wrapper: the method name in ["..."], a no-argument call when it is
        // a function, and a catch that swallows errors.
        return "[\"" + method + "\"];if(typeof f===\"function\"){f();}}catch(e){}})()";
    }

    /** The single quoted-JSON argument of the last page call. */
    private static JSONObject reply() throws Exception {
        String js = js();
        // The argument sits between "{f(" and the last ");}" and is a quoted JSON string;
        // JSONTokener unquotes it to a String, which is then parsed, so
        // f("{\"requestId\":\"rid9\"}") gives requestId rid9.
        String arg = js.substring(js.indexOf("{f(") + 3, js.lastIndexOf(");}"));
        return new JSONObject((String) new JSONTokener(arg).nextValue());
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 s, running main-looper tasks each round, then
        // failing with "timed out".
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private ViewGroup awaitPanelRow() throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog panel = ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());
        assertEquals("Share to", ((TextView) panel.findViewById(R.id.tvTitle)).getText().toString());
        // The grid's first child is the row of channel buttons that the share tests click by
        // index.
        return (ViewGroup) ((ViewGroup) panel.findViewById(R.id.shareGrid)).getChildAt(0);
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // Makes the package manager report the app as installed, which in these tests decides
        // between sending to it and opening its store page.
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** Bytes written to the first row inserted into the collection. */
    private ByteArrayOutputStream capture(Uri collection) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first insert into the collection gets row 1, so writes to that row land in this
        // buffer; register it before sending the command.
        resolver.registerOutputStream(Uri.parse(collection + "/1"), out);
        return out;
    }

    /** Serves body at exactly target (path and query) on 127.0.0.1; anything else is a 404. */
    private String serve(String target, String disposition, byte[] body) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // getRequestURI().toString() includes the query, so /dl?id=4 must match in full and
            // /v/clip.mp4?tag=a,b keeps its comma.
            boolean hit = target.equals(ex.getRequestURI().toString());
            if (hit && disposition != null) ex.getResponseHeaders().add("Content-Disposition", disposition);
            // A hit sends body with its exact length; a miss sends 404 with no body.
            ex.sendResponseHeaders(hit ? 200 : 404, hit ? body.length : -1);
            if (hit) ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** ftyp(16) + 64-bit mdat(24) + moov(8 + mvhd v0 of 108); mvhd's creation time sits at 60. */
    private static byte[] mp4WithLargeMdat() {
        // 16 + 24 + 116 = 156 bytes, zero-filled beyond the headers written here.
        ByteBuffer b = ByteBuffer.allocate(16 + 24 + 116);
        // ftyp: size 16, type and major brand isom, minor version 0.
        b.putInt(16).put("ftypisom".getBytes()).putInt(0);
        // Size 1 signals a 64-bit largesize; 24 = 4 size + 4 type + 8 largesize + 8 payload bytes.
        b.putInt(1).put("mdat".getBytes()).putLong(24).putLong(0x1122334455667788L);
        // moov's 116 = its 8-byte header + mvhd's 108; mvhd's own header ends at byte 56 and
        // version and flags take 56 to 59, so creation time starts at 60 and stays 0.
        b.putInt(116).put("moov".getBytes()).putInt(108).put("mvhd".getBytes());
        return b.array();
    }

    private static WebResourceRequest get(String url) {
        // A minimal GET with no headers, enough for shouldInterceptRequest to look up the pick
        // path.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
