package com.elvavo.knoll.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvavo.knoll.activity.WebViewActivity;
import com.elvavo.knoll.handler.HandlerManager;
import com.elvavo.knoll.internal.AdmobInterstitialManager;
import com.elvavo.knoll.internal.AdmobRewardManager;
import com.elvavo.knoll.internal.BridgeEvent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The page's ad commands, sent through HandlerManager as the page sends them, answered through
 * WebViewJsInvoker. AdManager.init runs in GlobalApplication.onCreate; the SDKs are the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class AdCommandsTest {
    private static final String[][] SETTINGS = {
            {"knoll.includeAdMob", "true"}, {"knoll.includeMax", "true"}, {"knoll.maxSdkKey", "max-key"},
            {"knoll.admobInterstitialAdId", "admob-inter"}, {"knoll.admobRewardAdId", "admob-reward"},
            {"knoll.maxInterstitialAdId", "max-inter"}, {"knoll.maxRewardAdId", "max-reward"}};
    private static final Pattern CALL = Pattern.compile("r\\[\"([^\"]+)\"\\];.*\\bf\\((.*)\\);\\}\\}catch");


    private final List<String> calls = new ArrayList<>();
    private ShadowWebView web;
    private String lastJs;

    @BeforeClass
    public static void turnAdsOn() {
        for (String[] setting : SETTINGS) {
            System.setProperty(setting[0], setting[1]);
        }
    }

    @AfterClass
    public static void turnAdsOff() {
        for (String[] setting : SETTINGS) {
            System.clearProperty(setting[0]);
        }
    }

    @Test
    public void admobLoadsShowsAndReportsRevenue() throws Exception {
        openPage();
        playBothTypes(0);
    }

    @Test
    public void maxLoadsShowsAndReportsRevenue() throws Exception {
        openPage();
        playBothTypes(1);
        assertEquals("max-reward", adInfo("1,1").getString("unitId"));
    }

    @Test
    public void emptyUnitIdFailsTheLoad() throws Exception {
        System.setProperty("knoll.admobInterstitialAdId", "");
        System.setProperty("knoll.maxRewardAdId", "");
        try {
            openPage();
            assertEquals(List.of(call(BridgeEvent.AD_LOAD_FAIL, "0,0")), send("loadAd,0,0"));
            assertEquals(List.of(call(BridgeEvent.AD_LOAD_FAIL, "1,1")), send("loadAd,1,1"));
        } finally {
            turnAdsOn();
        }
    }

    /** loadAd, adIsReady, showAd and getAdMaxInfo for the interstitial (0) and the rewarded ad (1). */
    private void playBothTypes(int channel) throws Exception {
        for (int type = 0; type <= 1; type++) {
            String ad = type + "," + channel;
            assertEquals(List.of(call(BridgeEvent.AD_LOAD_SUCCESS, ad)), send("loadAd," + ad));
            assertEquals(List.of(call(BridgeEvent.AD_IS_READY, ad + ",\"true\"")), send("adIsReady," + ad));
            List<String> shown = type == 1
                    ? List.of(call(BridgeEvent.USER_REWARDED, ad), call(BridgeEvent.AD_HIDDEN, ad))
                    : List.of(call(BridgeEvent.AD_HIDDEN, ad));
            assertEquals(shown, send("showAd," + ad));
            // Asked on AD_HIDDEN, while the reload is in flight: answered through the load listeners.
            assertEquals(List.of(call(BridgeEvent.AD_LOAD_SUCCESS, ad)), send("loadAd," + ad));
            assertTrue(adInfo(ad).getDouble("revenue") > 0);
        }
    }

    /** Opens the game page once the static ad state of an earlier test's application is cleared. */
    private void openPage() throws InterruptedException {
        AdmobInterstitialManager.interstitialAd = null;
        AdmobInterstitialManager.loading = false;
        AdmobInterstitialManager.loadListener = null;
        AdmobRewardManager.rewardedAd = null;
        AdmobRewardManager.loading = false;
        AdmobRewardManager.loadListener = null;
        Robolectric.buildActivity(WebViewActivity.class).setup();
        web = shadowOf(WebViewActivity.getWebView());
        // AdMob initializes on a thread of its own, which posts the preloads to the main looper.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 1500 && AdmobRewardManager.loadListener == null; i++) {
            Thread.sleep(10);
            main.idle();
        }
        main.idle();
        lastJs = web.getLastEvaluatedJavascript();
    }

    /**
     * Sends one page message and runs the main looper task by task; returns the JS calls made. It
     * stops at AD_HIDDEN, where the page asks for its next ad.
     */
    private List<String> send(String message) {
        calls.clear();
        HandlerManager.getInstance().handle(message);
        collect();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        String hidden = BridgeEvent.AD_HIDDEN.methodName(2) + "(";
        while (!main.isIdle() && (calls.isEmpty() || !calls.get(calls.size() - 1).startsWith(hidden))) {
            main.runOneTask();
            collect();
        }
        return new ArrayList<>(calls);
    }

    private void collect() {
        String js = web.getLastEvaluatedJavascript();
        if (js != lastJs) {
            lastJs = js;
            Matcher m = CALL.matcher(js);
            if (m.find()) {
                calls.add(m.group(1) + "(" + m.group(2) + ")");
            }
        }
    }

    private static String call(BridgeEvent event, String args) {
        return event.methodName(2) + "(" + args + ")";
    }

    /** Sends getAdMaxInfo and returns the JSON the page gets as the third argument. */
    private JSONObject adInfo(String ad) throws Exception {
        List<String> reply = send("getAdMaxInfo," + ad);
        assertEquals(1, reply.size());
        String prefix = BridgeEvent.AD_MAX_INFO.methodName(2) + "(";
        assertTrue(reply.get(0), reply.get(0).startsWith(prefix + ad + ","));
        String args = reply.get(0).substring(prefix.length(), reply.get(0).length() - 1);
        return new JSONObject(new JSONArray("[" + args + "]").getString(2));
    }
}
