/*
 * Downloads a file from an http or https address and saves it into public device storage,
 * reporting the outcome as a toast or through a callback. handle and downloadAndSaveAsync check
 * the address and, up to Android 9, the write-storage permission, collect request headers with
 * buildRequestInfo, and then run downloadAndSave on a new thread. downloadAndSave streams the body
 * into a cache temp file through downloadFile, names it with resolveFileName, classifies it with
 * detectMediaType and guessMimeType, hands it to saveToPublicStorage, and finally deletes the temp
 * file. From Android 10 the copy goes through insertMediaStore as a pending MediaStore item;
 * earlier versions copy into a public directory and register the file with MediaStore or the media
 * scanner. applyDateFields fills the date columns at insert time, and scheduleDateUpdate and
 * updateMediaDates write them again after short delays.
 */
package com.elvavo.knoll.internal;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.elvavo.knoll.GlobalApplication;
import com.elvavo.knoll.activity.MachineActivity;
import com.elvavo.knoll.activity.OtherActivity;
import com.elvavo.knoll.activity.WebViewActivity;
import com.elvavo.knoll.utils.LogUtil;
import com.elvavo.knoll.utils.ToastUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * MediaSaver
 *
 * 功能说明：
 *  - 接收媒体 URL
 *  - 自动识别图片 / 视频类型
 *  - 下载并保存到系统目录
 *  - Android 10+ 使用 MediaStore 保存，不申请存储权限
 *  - Android 9 及以下兼容处理
 */
public final class MediaSaver implements CommandHandler {

    /**
     * Request code sent with the WRITE_EXTERNAL_STORAGE prompt in handle.
     */
    private static final int REQ_STORAGE_PERMISSION = 91001;

    /**
     * One client is shared by every download in this class. Connecting and writing may take up to
     * 30 s each. The 180 s read limit applies to each socket read, not to the whole transfer.
     * Redirects are followed, and each hop passes through the network interceptor below.
     */
    public static final OkHttpClient client =
            new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(180, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .followRedirects(true)
                    .addNetworkInterceptor(chain -> {
                        // A network interceptor sees every redirect hop, while
                        // chain.call().request() is the request the call started with. Comparing
                        // the two hosts therefore tells whether this hop has left the original
                        // host. Example: a download on host A that is redirected to host B reaches
                        // B without the Cookie header.
                        Request request = chain.request();
                        // The page's cookie is set by hand, so a redirect to another host goes
                        // without it.
                        if (!request.url().host().equals(chain.call().request().url().host())) {
                            request = request.newBuilder().removeHeader("Cookie").build();
                        }
                        return chain.proceed(request);
                    })
                    .build();

    // =====================================================
    // 🔥 MediaStore 入库后补齐时间字段
    // =====================================================

    public static void scheduleDateUpdate(Context context,
                                          Uri uri,
                                          MediaType type,
                                          String mimeType) {

        // Before Android 10 the date update needs write permission. Without it nothing is
        // scheduled, which matches the same check in updateMediaDates.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The task is posted to the main looper, so the updates run on the main thread whichever
        // thread called this. The context and Uri stay referenced until the second run.
        Handler handler = new Handler(Looper.getMainLooper());

        Runnable task = () -> updateMediaDates(context, uri, type, mimeType);

        // The same task runs twice, 0.5 s and 2.5 s after this call. Each run writes the time of
        // that run, so a successful second run leaves dates about 2.5 s later than the save
        // itself.
        handler.postDelayed(task, 500);
        handler.postDelayed(task, 2500);
    }

    /**
     * Command entry point. params[1] holds the address and params[0] is not read here; fewer than
     * two params only logs. Every step up to the thread start runs on the caller's thread, and the
     * user sees the outcome only as a toast.
     */
    @Override
    public void handle(String[] params) {
        if (params.length < 2) {
            LogUtil.e("SaveFile missing param");
            return;
        }
        // The activity is needed for the permission prompt, the toasts and the request headers.
        // Without one, the failure toast falls back to the application context.
        final Activity activity = ActivityResolver.getTopActivity();
        if (activity == null) {
            LogUtil.e("SaveFile host activity is null");
            ToastUtil.release(GlobalApplication.getContext(), "保存失败");
            return;
        }

        // A null argument becomes empty. Otherwise the value is trimmed and one pair of
        // surrounding double quotes is removed, so "\"a.jpg\"" becomes a.jpg. A lone quote
        // character is shorter than 2 and is kept.
        String finalUrl = params[1] == null ? "" : params[1].trim();
        if (finalUrl.length() >= 2 && finalUrl.startsWith("\"") && finalUrl.endsWith("\"")) {
            finalUrl = finalUrl.substring(1, finalUrl.length() - 1);
        }

        LogUtil.d("SaveFile url: " + finalUrl);

        if (TextUtils.isEmpty(finalUrl)) {
            ToastUtil.release(activity, "文件地址为空");
            return;
        }

        if (!finalUrl.startsWith("http://") && !finalUrl.startsWith("https://")) {
            ToastUtil.release(activity, "不支持的文件地址");
            return;
        }

        // The prompt is asynchronous and its result is not awaited. This call ends with a hint,
        // and once the permission is granted the user has to trigger the save again.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQ_STORAGE_PERMISSION);
                ToastUtil.release(activity, "请允许存储权限后再次保存");
                return;
            }
        }

        // Request headers are gathered on the calling thread, before the worker starts. Only the
        // download and the copy run on the worker.
        StringTriple requestInfo = buildRequestInfo(activity, finalUrl);
        // finalUrl is reassigned above, so the lambda needs this effectively final copy.
        final String saveUrl = finalUrl;

        // result.first is the message shown to the user on both success and failure.
        // result.second, the saved location, is logged only when the save succeeded.
        new Thread(() -> {
            try {
                SaveResult result = downloadAndSave(activity, saveUrl, requestInfo);
                ToastUtil.release(activity, result.first);
                if (result.saved && !TextUtils.isEmpty(result.second)) {
                    LogUtil.d("SaveFile saved at: " + result.second);
                }
            } catch (Exception e) {
                // downloadAndSave already turns its own Exceptions into a failed result. This
                // catch therefore sees failures outside it, such as one from showing the toast.
                LogUtil.e("SaveFile error: " + e);
                ToastUtil.release(activity, "保存失败");
            }
        }, "wv-saveFile").start();
    }


    /**
     * Callback form of handle: no quote stripping, no permission prompt and no toasts. The
     * optional consumer gets null on success, or else an error message. Early rejections reach it
     * synchronously on the caller's thread, and later results arrive on the wv-saveVideo thread. A
     * missing permission before Android 10 is reported rather than requested.
     */
    public static void downloadAndSaveAsync(Activity activity,
                                            String finalUrl,
                                            Consumer consumer) {
        if (TextUtils.isEmpty(finalUrl)) {
            if (consumer != null) {
                consumer.accept("invalid url");
            }
            return;
        }
        if (!finalUrl.startsWith("http://") && !finalUrl.startsWith("https://")) {
            if (consumer != null) {
                consumer.accept("unsupported url");
            }
            return;
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (consumer != null) {
                    consumer.accept("storage permission denied");
                }
                return;
            }
        }
        StringTriple requestInfo = buildRequestInfo(activity, finalUrl);
        new Thread(() -> {
            try {
                SaveResult result = downloadAndSave(activity, finalUrl, requestInfo);
                if (consumer != null) {
                    // A failed result with an empty message is reported as "save failed". This
                    // keeps the rule that any non-null value means failure.
                    consumer.accept(result.saved ? null : (TextUtils.isEmpty(result.first) ? "save failed" : result.first));
                }
            } catch (Exception e) {
                // Anything thrown past downloadAndSave is passed on with its own message, or with
                // a generic one when that message is null.
                ExceptionLogger.log(e, new StringBuilder("SaveFile downloadAndSaveSilentAsync: "));
                if (consumer != null) {
                    consumer.accept(e.getMessage() == null ? "save failed" : e.getMessage());
                }
            }
        }, "wv-saveVideo").start();
    }

    /**
     * Collects the values downloadFile sends as headers: the default WebView user agent, the
     * current page address used as Referer, and the stored cookies for the download address. The
     * page address comes from whichever known activity type is on top. Any other activity, or a
     * WebViewActivity whose static getWebView returns null, leaves it null, and then no Referer is
     * sent.
     */
    public static StringTriple buildRequestInfo(Activity activity, String finalUrl) {
        String userAgent = WebSettings.getDefaultUserAgent(activity.getApplicationContext());
        String pageUrl = null;

        WebView webView;
        if (activity instanceof WebViewActivity && (webView = WebViewActivity.getWebView()) != null) {
            pageUrl = webView.getUrl();
        } else if (activity instanceof MachineActivity) {
            pageUrl = MachineActivity.getPageUrl();
        } else if (activity instanceof OtherActivity) {
            pageUrl = OtherActivity.getPageUrl();
        }

        String cookie = null;

        // Cookies are looked up for the download address, not the page address. If reading them
        // fails, the failure is only logged and the request goes out without a Cookie header.
        try {
            cookie = CookieManager.getInstance().getCookie(finalUrl);
        } catch (Exception e) {
            LogUtil.d("SaveFile read cookie failed: " + e.getMessage());
        }

        return new StringTriple(userAgent, pageUrl, cookie);
    }

    /**
     * Runs the whole save on the calling thread and turns every Exception into a SaveResult with
     * saved false and a message. On success the result carries the saved location. The temp file
     * gets a unique wv_save_*.tmp name in the app cache directory.
     */
    public static SaveResult downloadAndSave(Activity activity,
                                             String url,
                                             StringTriple requestInfo) {

        File tempFile = null;

        Context appContext = activity.getApplicationContext();

        try {
            tempFile = File.createTempFile(
                    "wv_save_",
                    ".tmp",
                    appContext.getCacheDir()
            );

            // A null meta stands for an HTTP error, a missing body, an empty download or an I/O
            // failure alike. The actual cause appears only in the log.
            StringPair meta = downloadFile(url, tempFile, requestInfo);

            if (meta == null) {
                return new SaveResult("保存失败，无法下载文件", null, false);
            }

            // The name alone decides the type. An extension taken from the address or from
            // Content-Disposition wins over Content-Type, which is used only when the name has no
            // extension.
            String fileName = resolveFileName(url, meta);
            MediaType mediaType = detectMediaType(fileName);

            // The type is checked only after the download finishes, so an unsupported file is
            // fully fetched before it is refused.
            if (mediaType == MediaType.UNSUPPORTED) {
                return new SaveResult("不支持的文件格式，仅支持图片、视频、txt、xls、xlsx", null, false);
            }

            String mimeType = guessMimeType(mediaType, fileName);
            MediaTimestampUpdater.update(tempFile, mimeType, fileName);

            LogUtil.d("SaveFile sdk=" + Build.VERSION.SDK_INT +
                    ", type=" + mediaType +
                    ", name=" + fileName);

            String savedPath;

            savedPath = saveToPublicStorage(
                    activity,
                    tempFile,
                    fileName,
                    mimeType,
                    mediaType
            );

            // A null path means no copy was made. The message differs only by Android version:
            // MediaStore from Android 10, direct file writing before that.
            if (savedPath == null) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    return new SaveResult("保存失败，无法写入系统目录", null, false);
                } else {
                    return new SaveResult("保存失败，无法写入存储", null, false);
                }
            }

            switch (mediaType) {
                case IMAGE:
                    return new SaveResult("图片已保存", savedPath, true);
                case VIDEO:
                    return new SaveResult("视频已保存", savedPath, true);
                case DOCUMENT:
                    return new SaveResult("文件已保存到下载目录", savedPath, true);
                default:
                    return new SaveResult("文件已保存", savedPath, true);
            }

        } catch (Exception e) {

            // IOExceptions from createTempFile or saveToPublicStorage end up here.
            LogUtil.e("SaveFile downloadAndSave: " + e);

            return new SaveResult("保存失败", null, false);

        } finally {

            // This runs after each return above, success or failure, so the cache never keeps the
            // download. A failed delete is only logged.
            if (tempFile != null && tempFile.exists()) {
                if (!tempFile.delete()) {
                    LogUtil.d("SaveFile temp delete failed: " + tempFile);
                }
            }

        }
    }

    /**
     * Blocking GET that streams the body into targetFile. It returns Content-Type as value and
     * Content-Disposition as key, or null on any failure. Each header is added only when its value
     * is non-empty, and Request.Builder.header replaces any earlier value with the same name.
     */
    public static StringPair downloadFile(String url,
                                          File targetFile,
                                          StringTriple requestInfo) {

        Request.Builder builder = new Request.Builder()
                .url(url)
                .get();

        if (!TextUtils.isEmpty(requestInfo.first)) {
            builder.header("User-Agent", requestInfo.first);
        }

        if (!TextUtils.isEmpty(requestInfo.second)) {
            builder.header("Referer", requestInfo.second);
        }

        if (!TextUtils.isEmpty(requestInfo.third)) {
            builder.header("Cookie", requestInfo.third);
        }

        Request request = builder.build();

        // Try-with-resources closes the response on every path, including the early returns, which
        // releases the connection.
        try (Response response = client.newCall(request).execute()) {

            // isSuccessful accepts codes 200 to 299 only, and the code checked is the one after
            // redirects have been followed.
            if (!response.isSuccessful() || response.body() == null) {
                LogUtil.e("SaveFile download failed, code=" + response.code() + ", url=" + url);
                return null;
            }

            // Either field may be null when the server did not send that header. resolveFileName
            // copes with both being empty.
            StringPair meta = new StringPair();
            meta.value = response.header("Content-Type");
            meta.key = response.header("Content-Disposition");

            try (InputStream is = response.body().byteStream();
                 FileOutputStream fos = new FileOutputStream(targetFile)) {

                // The copy buffer is 16 KiB, the same size used by the other copy loops in this
                // class.
                byte[] buffer = new byte[8192 * 2];
                int len;

                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }

                fos.flush();
            }

            // A zero-length body counts as a failed download, so an empty file is never saved. The
            // empty temp file is left for downloadAndSave to delete.
            if (targetFile.length() <= 0) {
                LogUtil.e("SaveFile downloaded empty file");
                return null;
            }

            LogUtil.d("SaveFile downloaded bytes=" + targetFile.length());
            return meta;
        } catch (Exception e) {
            LogUtil.e("SaveFile download exception: " + e);
            return null;
        }
    }

    /**
     * Returns a description of where the copy went, or null if nothing was written. From Android
     * 10 that is the string built by insertMediaStore; before that, it is the absolute path of the
     * new file. IOExceptions from copying propagate to downloadAndSave.
     */
    public static String saveToPublicStorage(Activity activity,
                                             File sourceFile,
                                             String fileName,
                                             String mimeType,
                                             MediaType mediaType)
            throws IOException {

        Context appContext = activity.getApplicationContext();

        // =======================
        // Android 10+
        // =======================
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            // Each attempt opens a fresh stream, so the fallback reads the temp file from its
            // first byte again.
            try (FileInputStream inputStream = new FileInputStream(sourceFile)) {

                String uriString = insertMediaStore(
                        appContext,
                        inputStream,
                        fileName,
                        mimeType,
                        mediaType,
                        null
                );

                // A null here means the row or its output stream could not be created. An
                // exception during the copy is thrown instead and skips the video fallback.
                if (uriString != null) {
                    return uriString;
                }
            }

            // 🔥 video 保存失败时，强制降级到 Downloads/
            if (mediaType == MediaType.VIDEO) {

                LogUtil.d("SaveFile video save failed, fallback to Download as video");

                // The retry keeps the video MIME type and the Video collection but sets
                // RELATIVE_PATH to Download. insertMediaStore honours forcedRelativeDir only for
                // videos.
                try (FileInputStream fallbackInputStream = new FileInputStream(sourceFile)) {

                    String fallbackUriString = insertMediaStore(
                            appContext,
                            fallbackInputStream,
                            fileName,
                            mimeType,
                            MediaType.VIDEO,
                            Environment.DIRECTORY_DOWNLOADS
                    );

                    if (fallbackUriString != null) {
                        return fallbackUriString;
                    }
                }
            }

            LogUtil.e("SaveFile MediaStore public save failed, sdk="
                    + Build.VERSION.SDK_INT);
            return null;
        }

        // =======================
        // Android 9-
        // =======================
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

            // Repeats the callers' check, so this method also writes nothing without permission
            // when it is called directly.
            LogUtil.e("SaveFile legacy save blocked, no storage permission");
            return null;
        }

        File outFile = null;

        // Without mounted external storage, outFile stays null and the method ends at the failure
        // log below.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            File baseDir;

            switch (mediaType) {
                case VIDEO:
                    baseDir = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_MOVIES);
                    break;
                case IMAGE:
                    baseDir = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES);
                    break;
                default:
                    baseDir = Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS);
            }

            // If the directory can neither be found nor created, nothing is written and null is
            // returned.
            if (baseDir.exists() || baseDir.mkdirs()) {

                // An existing file with the same name is kept: the new one gets " (n)" before
                // its extension.
                outFile = new File(baseDir, fileName);
                // dot is where the counter goes: at the last dot, or at the end of the name when
                // there is no dot or it sits at index 0. Example: if clip.mp4 and clip (1).mp4
                // already exist, the new file is clip (2).mp4, and .hidden becomes .hidden (1).
                int dot = fileName.lastIndexOf('.') > 0 ? fileName.lastIndexOf('.') : fileName.length();
                for (int n = 1; outFile.exists(); n++) {
                    outFile = new File(baseDir,
                            fileName.substring(0, dot) + " (" + n + ")" + fileName.substring(dot));
                }

                outFile.setLastModified(System.currentTimeMillis());

                try (FileInputStream inputStream = new FileInputStream(sourceFile);
                     FileOutputStream outputStream = new FileOutputStream(outFile)) {

                    byte[] buffer = new byte[8192 * 2];
                    int len;

                    while ((len = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, len);
                    }

                    outputStream.flush();
                }

                // Images and videos get a MediaStore row pointing at the file through DATA, and
                // the media scanner is used only if that insert returns no row. Other types are
                // only scanned.
                switch (mediaType) {

                    case IMAGE:
                    case VIDEO:
                        Uri collectionUri = mediaType == MediaType.IMAGE
                                ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

                        android.content.ContentValues values =
                                new android.content.ContentValues();

                        values.put(MediaStore.MediaColumns.DATA,
                                outFile.getAbsolutePath());
                        values.put(MediaStore.MediaColumns.DISPLAY_NAME,
                                outFile.getName());
                        values.put(MediaStore.MediaColumns.MIME_TYPE,
                                mimeType);

                        // This path sets the dates to now at insert time. The scan paths set them
                        // instead in scanAndNotify's callback.
                        applyDateFields(values, mediaType, mimeType);

                        Uri insertUri = appContext.getContentResolver()
                                .insert(collectionUri, values);

                        // A null Uri does not fail the save, because the file is already written.
                        // The scanner is asked to index it instead.
                        if (insertUri == null) {
                            scanAndNotify(
                                    appContext,
                                    outFile.getAbsolutePath(),
                                    mimeType,
                                    mediaType
                            );
                        } else {
                            LogUtil.d("SaveFile legacy MediaStore insert: "
                                    + insertUri);
                        }
                        break;

                    default:
                        scanAndNotify(appContext,
                                outFile.getAbsolutePath(),
                                mimeType,
                                mediaType);
                }
            }
        }

        // outFile is non-null only once the directory step ran. A copy failure would have thrown
        // before reaching this point.
        if (outFile != null) {
            LogUtil.d("SaveFile save to public: " + outFile.getAbsolutePath());
            return outFile.getAbsolutePath();
        }

        LogUtil.e("SaveFile legacy public save failed");
        return null;
    }

    /**
     * Creates a MediaStore row with IS_PENDING set, streams inputStream into it, and then clears
     * IS_PENDING so other apps can see the item. On success it returns the relative directory, the
     * name and the item Uri. It returns null when the type has no collection, the insert fails or
     * no output stream opens. RELATIVE_PATH and IS_PENDING are Android 10 columns, and in this
     * class the method is called only from the Android 10+ branch.
     */
    public static String insertMediaStore(Context context,
                                          FileInputStream inputStream,
                                          String fileName,
                                          String mimeType,
                                          MediaType mediaType,
                                          String forcedRelativeDir)
            throws IOException {

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        applyDateFields(values, mediaType, mimeType);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);

        Uri collection;
        String defaultRelativeDir;

        switch (mediaType) {
            case IMAGE:
                collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                defaultRelativeDir = Environment.DIRECTORY_PICTURES;
                break;

            case VIDEO:
                collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                defaultRelativeDir = Environment.DIRECTORY_MOVIES;
                break;

            case DOCUMENT:
                collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
                defaultRelativeDir = Environment.DIRECTORY_DOWNLOADS;
                break;

            // UNSUPPORTED gets no collection, so nothing is inserted.
            default:
                return null;
        }

        String relativeDir = defaultRelativeDir;
        // forcedRelativeDir is ignored for images and documents. For the video fallback it changes
        // RELATIVE_PATH from Movies to Download.
        if (mediaType == MediaType.VIDEO &&
                !TextUtils.isEmpty(forcedRelativeDir)) {
            relativeDir = forcedRelativeDir;
        }

        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativeDir);

        ContentResolver resolver = context.getContentResolver();

        Uri itemUri = resolver.insert(collection, values);

        if (itemUri == null) {
            LogUtil.e("SaveFile MediaStore insert failed, type="
                    + mediaType + ", name=" + fileName);
            return null;
        }

        // openOutputStream is inside the try as well, so a failure there or during the copy
        // deletes the pending row before rethrowing. Precise rethrow lets the catch of Exception
        // compile under throws IOException.
        try (OutputStream outputStream = resolver.openOutputStream(itemUri)) {

            if (outputStream == null) {
                resolver.delete(itemUri, null, null);
                LogUtil.e("SaveFile openOutputStream failed: " + itemUri);
                return null;
            }

            byte[] buffer = new byte[8192 * 2];
            int len;

            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }

            outputStream.flush();

        } catch (Exception e) {
            resolver.delete(itemUri, null, null);
            throw e;
        }

        // The cleared values now hold only IS_PENDING 0 and fresh dates. This update publishes the
        // item without resending its name, type or path.
        values.clear();
        values.put(MediaStore.MediaColumns.IS_PENDING, 0);
        applyDateFields(values, mediaType, mimeType);

        resolver.update(itemUri, values, null, null);

        // The dates are written again twice more after delays, through scheduleDateUpdate.
        scheduleDateUpdate(context, itemUri, mediaType, mimeType);

        // Example: a video saved as clip.mp4 returns Movies/clip.mp4 followed by the item Uri in
        // parentheses.
        return relativeDir + File.separator + fileName + " (" + itemUri + ")";
    }


    // =====================================================
    // 🔥 核心补齐：DATE_TAKEN / DATE_ADDED / DATE_MODIFIED
    // =====================================================
    public static void applyDateFields(ContentValues values,
                                       MediaType mediaType,
                                       String mimeType) {

        // DATE_ADDED and DATE_MODIFIED are stored in seconds and DATE_TAKEN in milliseconds. For
        // example, 1700000000123 ms gives 1700000000 s. The int cast holds only while the seconds
        // value fits in 31 bits.
        long nowMillis = System.currentTimeMillis();
        int nowSeconds = (int) (nowMillis / 1000L);

        values.put(MediaStore.MediaColumns.DATE_ADDED, nowSeconds);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, nowSeconds);

        // The generic MediaColumns.DATE_TAKEN is put only on Android 10 and later. The Video or
        // Images DATE_TAKEN below is set on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DATE_TAKEN, nowMillis);
        }

        if (mediaType == MediaType.VIDEO ||
                (!TextUtils.isEmpty(mimeType) &&
                        mimeType.toLowerCase().startsWith("video/"))) {
            values.put(MediaStore.Video.VideoColumns.DATE_TAKEN, nowMillis);
            return;
        }

        if (mediaType == MediaType.IMAGE ||
                (!TextUtils.isEmpty(mimeType) &&
                        mimeType.toLowerCase().startsWith("image/"))) {
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, nowMillis);
        }
    }

    /**
     * Overwrites the date columns of an existing row with the current time. A null Uri, or missing
     * permission before Android 10, returns silently. Exceptions are logged, never thrown.
     */
    public static void updateMediaDates(Context context,
                                        Uri itemUri,
                                        MediaType mediaType,
                                        String mimeType) {

        if (itemUri == null) return;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(context,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        try {
            ContentValues values = new ContentValues();
            applyDateFields(values, mediaType, mimeType);

            // rows equal to 0 means no row was changed. That case is logged and not retried here.
            int rows = context.getContentResolver()
                    .update(itemUri, values, null, null);

            if (rows > 0) {
                LogUtil.d("SaveFile media dates updated: " + itemUri);
            } else {
                LogUtil.e("SaveFile media dates update rows=0: " + itemUri);
            }

        } catch (Exception e) {

            ExceptionLogger.log(e,
                    new StringBuilder("SaveFile update media dates failed: "));

        }
    }

/**
 * Asks the media scanner to index a file written outside MediaStore. The callback runs when the
 * scan ends, on a thread this code does not choose. A null Uri there means no item to update, so
 * the dates are left alone. Otherwise they are written at once and twice more after delays.
 */
public static void scanAndNotify(Context context,
                                      String filePath,
                                      String mimeType,
                                      MediaType mediaType) {

        MediaScannerConnection.scanFile(
                context,
                new String[]{filePath},
                new String[]{mimeType},
                (path, uri) -> {

                    if (uri == null) return;

                    // legacy 分支也补齐 DATE_TAKEN
                    updateMediaDates(context, uri, mediaType, mimeType);

                    // 延迟再补一次
                    scheduleDateUpdate(context, uri, mediaType, mimeType);

                }
        );
    }

    /**
     * The MIME type is chosen in three steps. First comes a fixed table for txt, xls, xlsx and
     * mp4, then the JDK's name-based guess, then a default by media type. Example: for clip.mkv,
     * if guessContentTypeFromName knows no type, the VIDEO default gives video/mp4.
     */
    public static String guessMimeType(MediaType mediaType, String fileName) {
        String extension = "";
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0 && dot < fileName.length() - 1) {
            extension = fileName.substring(dot + 1).toLowerCase();
        }
        // 按扩展名直接映射的 MIME
        switch (extension) {
            case "txt":
                return "text/plain";

            case "xls":
                return "application/vnd.ms-excel";

            case "xlsx":
                return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

            case "mp4":
                return "video/mp4";
        }
        // guessContentTypeFromName may return null, and TextUtils.isEmpty covers both null and an
        // empty string.
        String byName = URLConnection.guessContentTypeFromName(fileName);
        if (!TextUtils.isEmpty(byName)) {
            return byName;

        }
        switch (mediaType) {
            case IMAGE:
                return "image/jpeg";
            case VIDEO:
                return "video/mp4";
            default:
                return "application/octet-stream";
        }
    }

    /**
     * Classifies by extension only, ignoring case; the file's content is never examined. A name
     * with no dot, or one ending in a dot, has no extension and is UNSUPPORTED. So is any
     * extension outside the lists below, such as heic or mp3.
     */
    public static MediaType detectMediaType(String fileName) {
        String extension = "";
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0 && dot < fileName.length() - 1) {
            extension = fileName.substring(dot + 1).toLowerCase();
        }

        if (TextUtils.isEmpty(extension)) {
            return MediaType.UNSUPPORTED;
        }

        switch (extension) {
            case "jpg":
            case "jpeg":
            case "png":
            case "webp":
            case "bmp":
            case "gif":
                return MediaType.IMAGE;
            case "mp4":
            case "avi":
            case "mov":
            case "mkv":
            case "webm":
            case "3gp":
                return MediaType.VIDEO;

            case "txt":
            case "xls":
            case "xlsx":
                return MediaType.DOCUMENT;

            default:
                return MediaType.UNSUPPORTED;
        }
    }

    /**
     * Picks the save name from the Content-Disposition filename first, then the address's last
     * path segment, then download_ plus the current millis. It then trims the name, cuts it at ?
     * or #, and replaces characters that are not allowed in file names. Finally it appends an
     * extension from Content-Type if the name still has none.
     */
    public static String resolveFileName(String url, StringPair meta) {
        String serverName = "";

        try {
            // The last path segment never includes the query. For example, an address ending in
            // /files/a.jpg?x=1 gives a.jpg.
            Uri uri = Uri.parse(url);
            String segment = uri.getLastPathSegment();
            if (!TextUtils.isEmpty(segment)) {
                serverName = Uri.decode(segment);
            }
        } catch (Exception ignored) {
        }

        String headerName = "";
        String cd = meta.key;
        if (!TextUtils.isEmpty(cd)) {
            String lower = cd.toLowerCase();

            // 解析普通 filename=
            int normalIndex = lower.indexOf("filename=");
            // A header written without the star is preferred. "filename*=" has a '*' before '=',
            // so this search never matches it. Matching uses the lowercased header, but the value
            // is cut from the original so its case is kept. Example: attachment;
            // filename="Report.xls"; size=10 gives Report.xls.
            if (normalIndex >= 0) {
                String part = cd.substring(normalIndex + "filename=".length()).trim();
                int semicolon = part.indexOf(';');
                if (semicolon >= 0) {
                    part = part.substring(0, semicolon).trim();
                }

                if (part.startsWith("\"") && part.endsWith("\"") && part.length() >= 2) {
                    part = part.substring(1, part.length() - 1);
                }
                headerName = part;
            } else {
                // 再解析 filename*=，如 filename*=UTF-8''%E1%A1%8D.jpg
                int starIndex = lower.indexOf("filename*=");
                if (starIndex >= 0) {
                    String part = cd.substring(starIndex + "filename*=".length()).trim();
                    String lowerPart = part.toLowerCase();

                    // Example: filename*=UTF-8''a%20b.xlsx loses its charset prefix and decodes to
                    // "a b.xlsx". Quotes are removed wherever they appear.
                    int utf8Index = lowerPart.indexOf("utf-8''");
                    if (utf8Index >= 0) {
                        part = part.substring(utf8Index + "utf-8''".length());
                    }

                    int semicolon = part.indexOf(';');
                    if (semicolon >= 0) {
                        part = part.substring(0, semicolon);
                    }

                    part = part.replace("\"", "").trim();
                    headerName = Uri.decode(part);
                }
            }
        }

        if (!TextUtils.isEmpty(headerName)) {
            serverName = headerName;
        }

        // The fallback name has no extension yet. Content-Type must supply one below, or the file
        // is refused later.
        if (TextUtils.isEmpty(serverName)) {
            serverName = "download_" + System.currentTimeMillis();
        }

        serverName = serverName.trim();

        // A query or fragment carried in the header value or the decoded segment is cut off. For
        // example, a.jpg?v=2 becomes a.jpg.
        int query = serverName.indexOf('?');
        if (query >= 0) {
            serverName = serverName.substring(0, query);
        }

        int hash = serverName.indexOf('#');
        if (hash >= 0) {
            serverName = serverName.substring(0, hash);
        }

        // Each of \ / : * ? " < > | becomes an underscore. For example, a/b:c.png becomes
        // a_b_c.png.
        serverName = serverName.replaceAll("[\\\\/:*?\"<>|]", "_");

        String extension = "";
        int dot = serverName.lastIndexOf('.');
        if (dot >= 0 && dot < serverName.length() - 1) {
            extension = serverName.substring(dot + 1).toLowerCase();
        }

        // Content-Type only fills in a missing extension and never replaces one, so a.bin sent as
        // image/png stays a.bin and is refused later. Parameters after ';' are dropped, so
        // "image/jpeg; charset=x" maps to jpg. A type not listed leaves the name without an
        // extension.
        if (TextUtils.isEmpty(extension)) {
            String contentType = meta.value;
            if (!TextUtils.isEmpty(contentType)) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase();
                switch (mimeType) {

                    // =========================
                    // 图片
                    // =========================
                    case "image/jpeg":
                        extension = "jpg";
                        break;

                    case "image/png":
                        extension = "png";
                        break;

                    case "image/webp":
                        extension = "webp";
                        break;

                    case "image/gif":
                        extension = "gif";
                        break;

                    // =========================
                    // 视频
                    // =========================
                    case "video/mp4":
                        extension = "mp4";
                        break;

                    case "video/quicktime":
                        extension = "mov";
                        break;

                    // =========================
                    // 文档
                    // =========================
                    case "text/plain":
                        extension = "txt";
                        break;

                    case "application/vnd.ms-excel":
                        extension = "xls";
                        break;

                    case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet":
                        extension = "xlsx";
                        break;
                }
            }
            if (!TextUtils.isEmpty(extension)) {
                serverName = serverName + "." + extension;
            }
        }
        return serverName;
    }
}
