package com.elvavo.knoll.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.LocaleList;
import android.os.Looper;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.elvavo.knoll.activity.MachineActivity;
import com.elvavo.knoll.activity.OtherActivity;
import com.elvavo.knoll.activity.WebViewActivity;
import com.elvavo.knoll.internal.BridgeEvent;
import com.elvavo.knoll.utils.SpUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The game page's message:// commands, sent through the page's WebViewClient as WebViewActivity
 * sets it up (→ HandlerManager → handler), and the answers the page gets back.
 */
@RunWith(RobolectricTestRunner.class)
public class BridgeCommandsTest {

    /** WebViewJsInvoker's call: r["method"]; ... f(args); — runtime 2 (no game title) is Cocos. */
    private static final Pattern CALL = Pattern.compile("r\\[\"([^\"]+)\"\\];.*\\bf\\((.*)\\);\\}\\}catch");

    /**
     * Every controller opened by open, game page included, so closePages can tear each one down.
     */
    private final List<ActivityController<?>> pages = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controller of the page under test; tests use it to pause and resume the game page.
     */
    private ActivityController<WebViewActivity> game;
    private WebViewActivity activity;
    /**
     * Taken from WebViewActivity's static accessor right after setup.
     */
    private WebView webView;
    /**
     * The shadow records evaluated scripts, goBack and reload calls, and holds the installed
     * clients.
     */
    private ShadowWebView web;
    /**
     * The shadow records started activities and feeds activity results back.
     */
    private ShadowActivity shadow;

    @Before
    public void openGamePage() {
        // A fresh config time keeps UrlNavigator from fetching the package config in between.
        SpUtil.putLong(app, "KEY_GET_CONFIG_TIME", System.currentTimeMillis());
        // A null intent starts the game page without extras.
        game = open(WebViewActivity.class, null);
        activity = game.get();
        webView = WebViewActivity.getWebView();
        web = shadowOf(webView);
        shadow = shadowOf(activity);
    }

    @After
    public void closePages() {
        // Reverse order destroys pages opened later, such as a recharge or machine page, before
        // the game page beneath them. Pages already destroyed are skipped.
        for (int i = pages.size() - 1; i >= 0; i--) {
            if (!pages.get(i).get().isDestroyed()) {
                pages.get(i).pause().stop().destroy();
            }
        }
        // The trackEvent test switches the attribution SDK through this property; clearing it puts
        // later tests back on the default.
        System.clearProperty("knoll.attributionType");
    }

    @Test
    public void openUrlFollowsTheRouteRules() throws Exception {
        // The route config is stored Base64-encoded. Its rule lists comma-separated patterns, and
        // pay.example matches the URL below, so isBrowser false keeps it in the app.
        SpUtil.putString(app, "KEY_CONFIG_INFO", base64(
                "{\"defaultBrowser\":true,\"rule\":[{\"url\":\"cashier.,pay.example\",\"isBrowser\":false}]}"));
        assertTrue(send("openUrl,https//pay.example.com/top"));
        ShadowActivity.IntentForResult other = shadow.getNextStartedActivityForResult();
        assertEquals(OtherActivity.class.getName(), other.intent.getComponent().getClassName());
        assertEquals(OtherActivity.REQUEST_CODE, other.requestCode);
        assertEquals("https://pay.example.com/top", other.intent.getStringExtra(OtherActivity.KEY_URL));
        assertEquals("https://pay.example.com/top", SpUtil.getString(app, "KEY_LAST_ROUTE_URL"));

        // No rule matches: defaultBrowser opens it outside; coming back ends the pay flow as paid.
        send("openUrl,https://game.example.com/a");
        Intent browser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://game.example.com/a", browser.getDataString());
        // Pausing and resuming stands for coming back from the browser; the page is expected to
        // learn that the pay flow finished with "true".
        game.pause().resume();
        assertEquals(call(BridgeEvent.PAY_FLOW_FINISHED, "\"true\""), lastCall());

        // openUrl without a URL must start nothing.
        send("openUrl");
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void rechargePageReturnFinishesThePayFlow() throws Exception {
        // With defaultBrowser false, even an unmatched URL goes to the in-app page.
        SpUtil.putString(app, "KEY_CONFIG_INFO", base64("{\"defaultBrowser\":false}"));
        send("openUrl,https://pay.example.com/");
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // The page reported a lost WebGL context before leaving: the game reloads on return.
        send("webGLLoss");
        assertTrue(SpUtil.getBoolean(app, "KEY_RELOAD"));

        // Opened with the very intent the game page started, so it gets the same URL.
        OtherActivity recharge = open(OtherActivity.class, started.intent).get();
        recharge.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(recharge.isFinishing());
        int code = shadowOf(recharge).getResultCode();
        assertEquals(Activity.RESULT_OK, code);
        // Feeds the recharge page's result back to the game page as onActivityResult would receive
        // it.
        shadow.receiveResult(started.intent, code, null);
        assertEquals(call(BridgeEvent.PAY_FLOW_FINISHED, "\"true\""), lastCall());
        // KEY_RELOAD, set by webGLLoss, makes this return reload the page once and clear the flag.
        assertEquals(1, web.getReloadInvocations());
        assertFalse(SpUtil.getBoolean(app, "KEY_RELOAD"));

        send("openUrl,https://pay.example.com/");
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(call(BridgeEvent.PAY_FLOW_FINISHED, "\"false\""), lastCall());
        // A cancelled return reports "false", and with the flag cleared there is no second reload.
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void machinePageOpensAndClosesFromItsOwnPage() {
        // closeMachine sent to the game page itself must not finish it.
        send("closeMachine");
        assertFalse(activity.isFinishing());
        // Like openUrl, the machine command with no URL starts nothing.
        send("machineUrlopenURL");
        assertNull(shadow.getNextStartedActivity());
        send("machineUrlopenURL,https//m.example.com/slot?id=7");
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(MachineActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(MachineActivity.REQUEST_CODE, started.requestCode);
        assertEquals("https://m.example.com/slot?id=7", started.intent.getStringExtra(MachineActivity.KEY_URL));

        // The machine page has its own WebView and client, found by its layout id.
        MachineActivity machine = open(MachineActivity.class, started.intent).get();
        WebView machineView = machine.findViewById(com.elvavo.knoll.R.id.web_view);
        // The machine page handles closeMachine itself and finishes with RESULT_OK for the game
        // page.
        assertTrue(shadowOf(machineView).getWebViewClient()
                .shouldOverrideUrlLoading(machineView, "message://closeMachine"));
        assertTrue(machine.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(machine).getResultCode());
    }

    @Test
    public void openBrowserUrlTakesItsHiddenRouteName() {
        send("openBrowserUrl" + Uri.encode("https//shop.example.com/p?a=1&b=2"));
        Intent browser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://shop.example.com/p?a=1&b=2", browser.getDataString());

        send("openBrowserUrl" + Uri.encode("intent://evil"));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void goBackAndHardwareBack() {
        // With no history goBack is ignored; once canGoBack is true it calls WebView.goBack once.
        web.setCanGoBack(false);
        send("goBack");
        assertEquals(0, web.getGoBackInvocations());
        web.setCanGoBack(true);
        send("goBack");
        assertEquals(1, web.getGoBackInvocations());

        // The back key goes to the page first; when it answers hardwareBackConsumed, native stays.
        activity.getOnBackPressedDispatcher().onBackPressed();
        // The back key is first offered to the page as a HARDWARE_BACK_PRESS call with no
        // arguments.
        assertEquals(call(BridgeEvent.HARDWARE_BACK_PRESS, ""), lastCall());
        send("hardwareBackConsumed");
        // After the page answers hardwareBackConsumed, 400 ms must pass with no native goBack, so
        // the count stays at 1 from the command above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(1, web.getGoBackInvocations());
        activity.getOnBackPressedDispatcher().onBackPressed();
        // A second press the page does not answer is expected to bring a native goBack within the
        // same wait while history remains.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(2, web.getGoBackInvocations());

        // A page without a back handler leaves back to native: with no history left, the page closes.
        web.getWebViewClient().onPageFinished(webView, "https://game.example.com/");
        // Answers the script run on page load with "false", which the page uses to say it has no
        // back handler.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        web.setCanGoBack(false);
        // With no handler and no history, the back key finishes the activity.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void orientationEnterGameUnknownAndQuit() {
        // 2 is Configuration.ORIENTATION_LANDSCAPE and maps to sensor landscape; 1 is
        // ORIENTATION_PORTRAIT.
        send("setDeviceOrientation,2");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // A message without a value leaves the requested orientation as it was.
        send("setDeviceOrientation");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        send("setDeviceOrientation,1");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        ShadowLog.clear();
        assertTrue(send("enterGame"));
        assertTrue(send("noSuchCommand,1"));
        assertTrue(logged("--------enterGame"));
        assertTrue(logged("unknown command noSuchCommand"));
        assertFalse(activity.isFinishing());

        // quitApp finishes the game page.
        send("quitApp");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionGpsAndVpnAnswerThePage() throws Exception {
        String before = web.getLastEvaluatedJavascript();
        // permission without arguments sends nothing to the page.
        send("permission");
        assertEquals(before, web.getLastEvaluatedJavascript());
        // %22 is an encoded quote, so the page gets the request id r1 unquoted. The answer echoes
        // it along with the type and a granted status.
        send("permission,%22r1%22,save");
        JSONObject answer = new JSONObject(firstArg(BridgeEvent.PERMISSION));
        assertEquals("r1", answer.getString("requestId"));
        assertEquals("save", answer.getString("permissionType"));
        assertTrue(answer.getBoolean("granted"));
        assertEquals("granted", answer.getString("status"));

        send("getGps");
        // Without location permission the page gets 0.0,0.0.
        assertEquals(call(BridgeEvent.GPS_VALUE, "0.0,0.0"), lastCall());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(1.5);
        here.setLongitude(2.25);
        // The time matters because the newest location across providers is the one chosen.
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The provider is enabled as well, since the lookup asks only enabled providers.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        send("getGps");
        assertEquals(call(BridgeEvent.GPS_VALUE, "1.5,2.25"), lastCall());

        send("getVpnState");
        // Robolectric's active network has no VPN transport, so the page gets 0.
        assertEquals(call(BridgeEvent.VPN_STATE, "0"), lastCall());
    }

    @Test
    public void trackEventGoesToTheConfiguredAttributionSdk() {
        ShadowLog.clear();
        // Arguments after the event name come in key,value pairs, here level=3.
        send("trackEvent,lvl_up,level,3");
        // The Adjust stand-in answers through AdjustManager's success listener.
        assertTrue(logged("eventToken:lvl_up"));
        assertTrue(logged("添加参数: level = 3"));

        System.setProperty("knoll.attributionType", "APPSFLYER_ONLY");
        // With no parameters, the test expects a key = value parameter to be logged.
        send("trackEvent,purchase");
        assertTrue(logged("AppsFlyer trackEvent: purchase"));
        assertTrue(logged("添加参数: key = value"));

        System.setProperty("knoll.attributionType", "DUAL");
        send("trackEvent,ignored");
        // DUAL is logged as unknown type 2, and no event reaches the default SDK.
        assertTrue(logged("未知类型: 2"));
        assertFalse(logged("eventToken:ignored"));
    }

    @Test
    public void languageTagReachesThePageAfterItLoads() throws Exception {
        LocaleList saved = LocaleList.getDefault();
        try {
            // LocaleList.setDefault is process-wide, hence the finally block that restores it.
            LocaleList.setDefault(new LocaleList(Locale.US));
            // Before the page has loaded, a resume sends nothing.
            String before = web.getLastEvaluatedJavascript();
            // A resume before onPageFinished must evaluate no script.
            game.pause().resume();
            assertEquals(before, web.getLastEvaluatedJavascript());

            web.getWebViewClient().onPageFinished(webView, "https://game.example.com/");
            LocaleList.setDefault(new LocaleList(Locale.FRANCE));
            game.pause().resume();
            // Once the page has loaded, a resume with a changed locale sends the new tag, fr-FR,
            // inside a JSON string.
            assertEquals("fr-FR", new JSONObject(firstArg(BridgeEvent.SYSTEM_LANGUAGE_CHANGE)).getString("languageTag"));
            game.pause().resume();
            // A further resume with the locale unchanged is expected to evaluate script containing
            // systemLanguageTag=t.
            assertTrue(web.getLastEvaluatedJavascript().contains("systemLanguageTag=t"));
        } finally {
            LocaleList.setDefault(saved);
        }
    }

    @Test
    public void fileInputOpensTheImagePicker() {
        List<Uri[]> answers = new ArrayList<>();
        ValueCallback<Uri[]> callback = answers::add;
        // Returning true means the app owns the callback and must answer it.
        assertTrue(web.getWebChromeClient().onShowFileChooser(webView, callback, null));
        ShadowActivity.IntentForResult picker = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        Uri image = Uri.parse("content://media/external/images/1");
        shadow.receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(image));
        // An OK result with data delivers a one-element array holding the picked URI.
        assertArrayEquals(new Uri[]{image}, answers.get(0));

        web.getWebChromeClient().onShowFileChooser(webView, callback, null);
        // Cancelling still answers the callback, with null, so the page's file input is not left
        // waiting.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup runs the activity through create, start, resume and becoming visible.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        pages.add(controller);
        return controller;
    }

    /** Loads message://<message> in the game page, as the page does. */
    private boolean send(String message) {
        // Clearing first makes getNextStartedActivity see only what this command started.
        shadow.clearNextStartedActivities();
        boolean handled = web.getWebViewClient().shouldOverrideUrlLoading(webView, "message://" + message);
        // Runs the work the handler posted to the main looper, so its effects are visible before
        // any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return handled;
    }

    /** The last JS call on the page as "method(args)". */
    private String lastCall() {
        String js = web.getLastEvaluatedJavascript();
        assertNotNull(js);
        // A script containing r["m"];...f(1.5,2.25);}}catch yields m(1.5,2.25); the greedy group
        // takes everything up to the last ");}}catch".
        Matcher m = CALL.matcher(js);
        assertTrue(js, m.find());
        return m.group(1) + "(" + m.group(2) + ")";
    }

    private static String call(BridgeEvent event, String args) {
        return event.methodName(2) + "(" + args + ")";
    }

    /** The last call must be {@code event}; returns its first argument as the JS string it is. */
    private String firstArg(BridgeEvent event) throws Exception {
        String c = lastCall();
        String prefix = event.methodName(2) + "(";
        assertTrue(c, c.startsWith(prefix));
        // Wrapping the arguments in brackets parses them as a JSON array, so a quoted first
        // argument comes back unescaped: m("{\"a\":1}",2) gives {"a":1}.
        return new JSONArray("[" + c.substring(prefix.length(), c.length() - 1) + "]").getString(0);
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Items with a null message are skipped, and matching is by substring.
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static String base64(String text) {
        // NO_WRAP keeps the text on one line, the UTF-8 Base64 form that AppUtil.decodeToString
        // turns back into text.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
