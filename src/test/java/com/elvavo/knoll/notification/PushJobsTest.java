package com.elvavo.knoll.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.elvavo.knoll.activity.WebViewActivity;
import com.elvavo.knoll.appsFlyer.AppFirebaseMessagingService;
import com.elvavo.knoll.bean.NotifyBean;
import com.elvavo.knoll.internal.NotifyStorage;
import com.elvavo.knoll.internal.SdkWebViewClient;
import com.google.gson.Gson;
import com.onesignal.OneSignal;
import com.onesignal.notifications.INotification;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    /**
     * Deep link put into every bean; its ?, = and & make the later encoded and JSON-quoted
     * comparisons meaningful.
     */
    private static final String LINK = "game://room?id=5&seat=2";

    /**
     * Request bodies received by the local server; a concurrent queue because the server's handler
     * thread adds to it while the test thread reads it in await.
     */
    private final ConcurrentLinkedQueue<String> logs = new ConcurrentLinkedQueue<>();
    private HttpServer logServer;
    private Application app;
    private ActivityController<WebViewActivity> page;
    /**
     * Id of the work whose delay fire() last marked met; the daily test compares it with the
     * re-enqueued work to prove a new request was made.
     */
    private UUID firedWork;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back below to build the base
        // URL.
        logServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        logServer.createContext("/", exchange -> {
            logs.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Length -1 sends no response body, so closing the exchange ends the reply.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        logServer.start();
        // The app takes its server address from this property, so it is set before the page
        // activity is built.
        System.setProperty("knoll.baseUrl", "http://127.0.0.1:" + logServer.getAddress().getPort());
        app = RuntimeEnvironment.getApplication();
        // SynchronousExecutor runs each worker on the calling thread, so once the driver marks a
        // delay met the notification is posted before that call returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        // Granted up front so the worker's post is permitted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Builds the page through its whole lifecycle so the WebView exists before any command is
        // sent.
        page = Robolectric.buildActivity(WebViewActivity.class).setup();
    }

    @After
    public void tearDown() {
        // The cold-start test replaces page, so this destroys whichever instance is current.
        page.pause().stop().destroy();
        System.clearProperty("knoll.baseUrl");
        logServer.stop(0);
    }

    /** The page's message:// navigation, as SdkWebViewClient receives it. */
    private static void message(String command) {
        // Uri.encode escapes the braces, quotes and spaces of the JSON while leaving commas as
        // written; handleCustomScheme must return true for every command sent here.
        assertTrue(SdkWebViewClient.handleCustomScheme("message://" + Uri.encode(command, ",")));
    }

    private static String bean(int id, boolean once, String image) throws Exception {
        // Every bean fires at 09:30 with sound on and LINK as deep link; only id, once flag and
        // image vary, and title and content embed the id, so id 21 gives "Title 21" and "Text 21".
        return new JSONObject().put("notifyId", id).put("hour", 9).put("minute", 30)
                .put("title", "Title " + id).put("content", "Text " + id).put("isOnlyOnce", once)
                .put("enableSound", true).put("bigImageUrl", image).put("deepLink", LINK).toString();
    }

    private List<WorkInfo> works(int id) throws Exception {
        // Unique work is named by the decimal notify id, so bean 21 is looked up under "21"; get()
        // blocks on the returned future.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(String.valueOf(id)).get();
    }

    /** Schedules the bean through the page, lets its delay pass and returns what was posted. */
    private Notification fire(int id, boolean once, String image) throws Exception {
        message("sendPushConfig,[" + bean(id, once, image) + "]");
        // Takes the single work just enqueued for this bean; marking its initial delay met makes
        // the synchronous executor run the worker at once.
        firedWork = works(id).get(0).getId();
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(firedWork);
        // Looks the notification up by the notify id, so the worker is expected to post under that
        // same id.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 600 times with 50 ms sleeps, about 30 s, idling the main looper each round
        // so work posted to the main thread can run; the final assert fails the test on timeout.
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Both beans in one array are stored and each gets its own enqueued work, whether one-time
     * (11) or daily (12).
     */
    @Test
    public void sendPushConfigStoresAndSchedulesEveryBean() throws Exception {
        message("sendPushConfig,[" + bean(11, true, null) + "," + bean(12, false, null) + "]");
        assertEquals("Title 11", NotifyStorage.getNotifyById(11).getTitle());
        assertEquals("Title 12", NotifyStorage.getNotifyById(12).getTitle());
        assertEquals(WorkInfo.State.ENQUEUED, works(11).get(0).getState());
        assertEquals(WorkInfo.State.ENQUEUED, works(12).get(0).getState());
    }

    /**
     * A truncated config and a non-JSON cancel are both ignored: bean 14 is neither stored nor
     * scheduled, and bean 13 from the earlier valid command keeps its entry and its work.
     */
    @Test
    public void badJsonSchedulesAndCancelsNothing() throws Exception {
        message("sendPushConfig,[" + bean(13, true, null) + "]");
        message("sendPushConfig,[{\"notifyId\":14,");
        message("cancelPushEvent,not json");
        assertNull(NotifyStorage.getNotifyById(14));
        assertTrue(works(14).isEmpty());
        assertEquals(WorkInfo.State.ENQUEUED, works(13).get(0).getState());
        assertNotNull(NotifyStorage.getNotifyById(13));
    }

    /**
     * A one-time bean is posted with its title and text, then its stored entry is deleted and no
     * follow-up is enqueued: the unique name still holds exactly one request, in state SUCCEEDED.
     */
    @Test
    public void workerPostsOneTimeNotificationThenRemovesIt() throws Exception {
        Notification posted = fire(21, true, null);
        assertEquals("Title 21", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text 21", posted.extras.getString(Notification.EXTRA_TEXT));
        assertNull(NotifyStorage.getNotifyById(21));
        assertEquals(1, works(21).size());
        assertEquals(WorkInfo.State.SUCCEEDED, works(21).get(0).getState());
    }

    /**
     * A daily bean stays stored after posting, and its unique name now holds a fresh enqueued
     * request whose id differs from the one that just ran.
     */
    @Test
    public void workerPostsDailyNotificationAndSchedulesTheNextDay() throws Exception {
        Notification posted = fire(22, false, null);
        assertEquals("Title 22", posted.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(NotifyStorage.getNotifyById(22));
        WorkInfo next = works(22).get(0);
        assertEquals(WorkInfo.State.ENQUEUED, next.getState());
        assertNotEquals(firedWork, next.getId());
    }

    @Test
    public void imageNotificationGetsItsPictureWithoutAlertingTwice() throws Exception {
        // A real 64×32 PNG in the cache dir; its absolute path serves as bigImageUrl.
        File image = new File(app.getCacheDir(), "big.png");
        ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "png", image);
        fire(23, true, image.getAbsolutePath());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The picture is added after the first post, so the test waits until the notification with
        // the same id carries EXTRA_PICTURE.
        await(() -> shadowOf(manager).getNotification(23).extras.get(Notification.EXTRA_PICTURE) != null);
        Notification posted = shadowOf(manager).getNotification(23);
        assertEquals("Title 23", posted.extras.getString(Notification.EXTRA_TITLE));
        // FLAG_ONLY_ALERT_ONCE on the updated notification keeps the re-post for the picture from
        // alerting the user a second time.
        assertTrue((posted.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);
    }

    /**
     * An entry saved straight into storage has no work until the application's onCreate runs,
     * which enqueues work for it.
     */
    @Test
    public void appStartEnqueuesStoredEntriesThatHaveNoWork() throws Exception {
        NotifyStorage.save(new Gson().fromJson(bean(41, false, null), NotifyBean.class));
        assertTrue(works(41).isEmpty());
        app.onCreate();
        assertEquals(WorkInfo.State.ENQUEUED, works(41).get(0).getState());
    }

    /**
     * Cancelling by id, with only notifyId in the JSON array, marks the daily work CANCELLED and
     * deletes the stored entry.
     */
    @Test
    public void cancelPushEventCancelsWorkAndEntry() throws Exception {
        message("sendPushConfig,[" + bean(31, false, null) + "]");
        message("cancelPushEvent,[{\"notifyId\":31}]");
        assertEquals(WorkInfo.State.CANCELLED, works(31).get(0).getState());
        assertNull(NotifyStorage.getNotifyById(31));
    }

    /**
     * Argument 0 opts the push subscription in and 1 opts it out, while 2 and off leave it as it
     * was. The choice is also kept in SP_DATA under KEY_PUSH_USER_ENABLED, read each time with the
     * opposite default so a missing key fails the check.
     */
    @Test
    public void setPushNotificationsTurnsPushOnAndOffAndRejectsOtherOps() {
        OneSignal.answerPermissionPrompt(true);
        message("setPushNotifications,0");
        assertTrue(OneSignal.getUser().getPushSubscription().getOptedIn());
        message("setPushNotifications,2");
        message("setPushNotifications,off");
        assertTrue(OneSignal.getUser().getPushSubscription().getOptedIn());
        assertTrue(app.getSharedPreferences("SP_DATA", Context.MODE_PRIVATE)
                .getBoolean("KEY_PUSH_USER_ENABLED", false));
        message("setPushNotifications,1");
        assertFalse(OneSignal.getUser().getPushSubscription().getOptedIn());
        assertFalse(app.getSharedPreferences("SP_DATA", Context.MODE_PRIVATE)
                .getBoolean("KEY_PUSH_USER_ENABLED", true));
    }

    /**
     * After the user turned push off, the subscription is opted in directly; pausing and resuming
     * the page puts it back to opted out.
     */
    @Test
    public void resumeReappliesTheUsersChoice() {
        message("setPushNotifications,1");
        OneSignal.getUser().getPushSubscription().optIn();
        page.pause().resume();
        assertFalse(OneSignal.getUser().getPushSubscription().getOptedIn());
    }

    /**
     * loginUser's argument becomes the OneSignal external id, and logout clears it to null.
     */
    @Test
    public void loginAndLogoutPassTheUserToOneSignal() {
        message("loginUser,user-42");
        assertEquals("user-42", OneSignal.getUser().getExternalId());
        message("logout");
        assertNull(OneSignal.getUser().getExternalId());
    }

    /**
     * The tap intent of a posted notification starts a new page after the old one is destroyed.
     * The stored attribution supplies a Base64 entry URL, and the page is expected to load it with
     * UserClickPush set to the encoded deep link and to report event_click_notification to the log
     * server.
     */
    @Test
    public void tapOnLocalNotificationColdStartPutsDeepLinkInEntryUrl() throws Exception {
        // getSavedIntent returns the Intent wrapped by the notification's PendingIntent, which is
        // what a tap would deliver.
        Intent tap = shadowOf(fire(41, true, null).contentIntent).getSavedIntent();
        page.pause().stop().destroy();
        // The entry URL is stored Base64-encoded on one line under attribution.h5Url in the
        // has_entered_adjust value.
        String entryUrl = Base64.encodeToString("https://game.example/play".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        app.getSharedPreferences("SP_DATA", Context.MODE_PRIVATE).edit().putString("has_entered_adjust",
                new JSONObject().put("attribution", new JSONObject().put("h5Url", entryUrl)).toString()).commit();
        page = Robolectric.buildActivity(WebViewActivity.class, tap).setup();
        await(() -> {
            String url = shadowOf(WebViewActivity.getWebView()).getLastLoadedUrl();
            // Uri.encode(LINK) escapes ?, = and &, so the match checks that the deep link was
            // encoded into the query rather than appended raw.
            return url != null && url.contains("UserClickPush=" + Uri.encode(LINK));
        });
        await(() -> logs.stream().anyMatch(log -> log.contains("event_click_notification")));
    }

    /**
     * Delivering the tap to the running page through onNewIntent makes it evaluate
     * window["onUserClickPush"] with the link as a JSON string literal, and the click is still
     * logged.
     */
    @Test
    public void tapOnLocalNotificationWarmStartCallsThePage() throws Exception {
        Intent tap = shadowOf(fire(42, true, null).contentIntent).getSavedIntent();
        page.newIntent(tap);
        assertEquals("window[\"onUserClickPush\"](" + JSONObject.quote(LINK) + ")",
                shadowOf(WebViewActivity.getWebView()).getLastEvaluatedJavascript());
        await(() -> logs.stream().anyMatch(log -> log.contains("event_click_notification")));
    }

    /**
     * The click handler takes the first non-null link from the additional data: deep_link is JSON
     * null here, so url (LINK) wins. It starts WebViewActivity with a NotifyBean in EXTRA_DATA,
     * and delivering that intent to the page triggers the same onUserClickPush call.
     */
    @Test
    public void oneSignalClickOpensThePageWithTheFirstNonNullDeepLink() throws Exception {
        OneSignal.clickNotification(new INotification() {
            @Override
            public JSONObject getAdditionalData() {
                try {
                    return new JSONObject().put("deep_link", JSONObject.NULL).put("url", LINK);
                } catch (Exception e) {
                    // JSONObject.put declares JSONException, which this override cannot throw, so
                    // it is rethrown unchecked.
                    throw new AssertionError(e);
                }
            }

            @Override
            public String getLaunchURL() {
                // No launch URL, so only the additional data can supply the deep link.
                return null;
            }

            @Override
            public String getTitle() {
                return "Remote";
            }

            @Override
            public String getBody() {
                return "Body";
            }
        });
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(LINK, ((NotifyBean) opened.getSerializableExtra("EXTRA_DATA")).getDeepLink());
        page.newIntent(opened);
        assertEquals("window[\"onUserClickPush\"](" + JSONObject.quote(LINK) + ")",
                shadowOf(WebViewActivity.getWebView()).getLastEvaluatedJavascript());
    }

    /**
     * A new Firebase token is forwarded to AppsFlyer, seen only through the message logged
     * afterwards.
     */
    @Test
    public void newFirebaseTokenReachesAppsFlyer() {
        Robolectric.setupService(AppFirebaseMessagingService.class).onNewToken("fcm-token-1");
        assertTrue(ShadowLog.getLogs().stream()
                .anyMatch(log -> log.msg.contains("AppsFlyer uninstall token updated")));
    }
}
