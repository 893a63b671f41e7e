/*
 * Runs the launch flow with both attribution SDKs enabled against a local backend started once for
 * the class. LauncherActivity gathers attribution, posts it to the verify endpoint, stores the
 * result through SpUtil and passes it to WebViewActivity. System properties set before any test
 * supply the base URL, the DUAL attribution mode and the AppsFlyer network, while adjust.adid is
 * set per test to give a found or an empty Adjust id. The last test checks what
 * LuckApp.loadContent exposes from stored attribution.
 */
package com.elvavo.knoll.start;

import static com.elvavo.knoll.start.LaunchSupport.anyContains;
import static com.elvavo.knoll.start.LaunchSupport.await;
import static com.elvavo.knoll.start.LaunchSupport.awaitStarted;
import static com.elvavo.knoll.start.LaunchSupport.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.elvavo.knoll.Config;
import com.elvavo.knoll.activity.LauncherActivity;
import com.elvavo.knoll.activity.WebViewActivity;
import com.elvavo.knoll.backend.BackendStub;
import com.elvavo.knoll.bean.AdjustInfo;
import com.elvavo.knoll.utils.SpUtil;
import com.google.gson.Gson;
import com.lanmezo.play.LuckApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;

/** The launch as the app runs it: both attribution SDKs, the backend stand-in up. */
@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

    /**
     * Shared by all tests; received(path) lists the request bodies per endpoint, and last picks
     * the latest.
     */
    private static BackendStub backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        // Port 0 binds a free port; baseUrl reports the chosen address, which the app reads from
        // knoll.baseUrl.
        backend = BackendStub.start(0);
        System.setProperty("knoll.baseUrl", backend.baseUrl());
        System.setProperty("knoll.attributionType", "DUAL");
        System.setProperty("appsflyer.network", "facebook_ads");
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
        System.clearProperty("knoll.baseUrl");
        System.clearProperty("knoll.attributionType");
        System.clearProperty("appsflyer.network");
    }

    @After
    public void clearAdjust() {
        // Each test sets its own adjust.adid; clearing it keeps one test's id from leaking into
        // the next.
        System.clearProperty("adjust.adid");
    }

    /**
     * An Adjust id of adj-42 leads to a verify request carrying it, the configured network,
     * version 1.0 and a non-empty AppsFlyer id. The resulting AdjustInfo is stored, passed as
     * EXTRA_ADJUST_INFO, and its raw ids match the request; the launcher finishes and both log
     * events reach the backend.
     */
    @Test
    public void launchVerifiesAttributionAndOpensTheEntryUrl() throws Exception {
        System.setProperty("adjust.adid", "adj-42");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = awaitStarted(launcher);

        assertNotNull("the launcher opened no page", next);
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        Context app = RuntimeEnvironment.getApplication();
        assertFalse("package data not stored", SpUtil.getString(app, SpUtil.KEY_ENTRY_URL).isEmpty());
        JSONObject verify = new JSONObject(last(backend.received(Config.API_VERIFY)));
        assertEquals("adj-42", verify.getString("adid"));
        assertEquals("facebook_ads", verify.getString("network"));
        assertEquals("1.0", verify.getString("version"));
        assertFalse(verify.getString("appsflyer_id").isEmpty());

        String stored = SpUtil.getString(app, SpUtil.ADJUST_INFO_KEY);
        assertEquals(stored, next.getStringExtra(WebViewActivity.EXTRA_ADJUST_INFO));
        AdjustInfo info = new Gson().fromJson(stored, AdjustInfo.class);
        assertEquals("adj-42", info.getRawAdId());
        assertEquals(verify.getString("appsflyer_id"), info.getRawAfId());
        assertEquals("adj-42", SpUtil.getString(app, SpUtil.ADJUST_AD_ID_KEY));
        assertTrue(anyContains(backend.received(Config.API_LOG_ACTION_PATH), "event_app_start"));
        assertTrue(anyContains(backend.received(Config.API_LOG_ACTION_PATH), "event_attribution_flow_end"));

        // Starting the page with the launcher's intent lets it build the game URL from the stored
        // data.
        Robolectric.buildActivity(WebViewActivity.class, next).setup();
        String url = await(() -> shadowOf(WebViewActivity.getWebView()).getLastLoadedUrl(), 10000);
        assertNotNull("the game page loaded nothing", url);
        // The URL must start with the backend's game page and packageName followed by more
        // parameters, no "{" may remain, and adjustInfo must carry the stored JSON URL-encoded as
        // UTF-8.
        assertTrue(url, url.startsWith(backend.baseUrl() + "/game/index.html?packageName=" + app.getPackageName() + "&"));
        assertFalse(url, url.contains("{"));
        assertTrue(url, url.contains("adjustInfo=" + URLEncoder.encode(stored, "UTF-8")));
    }

    /**
     * With an empty Adjust id, verify still runs with empty adid and appsflyer_id, the page opens
     * with an Organic attribution, and the ad id key is written anyway.
     */
    @Test
    public void failedAttributionIsVerifiedWithEmptyIds() throws Exception {
        System.setProperty("adjust.adid", "");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Intent next = awaitStarted(launcher);

        assertNotNull("the launcher opened no page", next);
        JSONObject verify = new JSONObject(last(backend.received(Config.API_VERIFY)));
        assertEquals("", verify.getString("adid"));
        assertEquals("", verify.getString("appsflyer_id"));
        AdjustInfo info = new Gson().fromJson(next.getStringExtra(WebViewActivity.EXTRA_ADJUST_INFO), AdjustInfo.class);
        assertEquals("Organic", info.getAttribution().getNetwork());
        assertTrue(SpUtil.isContainKey(RuntimeEnvironment.getApplication(), SpUtil.ADJUST_AD_ID_KEY));
    }

    /**
     * loadContent returns "" until attribution is stored. Once it is, the JSON it returns keeps
     * the ad id but has an empty entry URL and link config, and the stored preference read
     * directly afterwards has no entry URL either.
     */
    @Test
    public void gameEngineReadsAttributionWithoutEntryUrlAndLinkConfig() {
        Context app = RuntimeEnvironment.getApplication();
        // Before any attribution is stored, the engine reads an empty string.
        assertEquals("", LuckApp.loadContent());
        SpUtil.putString(app, SpUtil.ADJUST_INFO_KEY,
                "{\"raw_adid\":\"adj-1\",\"attribution\":{\"adid\":\"adj-1\",\"h5Url\":\"aHR0cA==\",\"Config\":\"e30=\"}}");

        AdjustInfo info = new Gson().fromJson(LuckApp.loadContent(), AdjustInfo.class);

        assertEquals("", info.getAttribution().getEntryUrl());
        assertEquals("", info.getAttribution().getLinkConfig());
        assertEquals("adj-1", info.getAttribution().getAdId());
        assertEquals("", new Gson().fromJson(SpUtil.getString(app, SpUtil.ADJUST_INFO_KEY), AdjustInfo.class)
                .getAttribution().getEntryUrl());
    }
}
