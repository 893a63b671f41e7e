/*
 * Runs the launch screen. It posts a ConfigWaitRunnable and hands both of its outcomes to
 * LauncherFlowHelper; the attribution stage lives in the public startAttributionFlow. That stage
 * picks the fetcher for the configured attribution type and verifies the ids on a worker thread by
 * polling the backend. On success it stores the result in preferences, then opens WebViewActivity
 * with an entry mode and payload. The volatile destroyed flag is checked at each step and by the
 * polling stop condition. Both delayed runnables go through one main handler, so onDestroy can
 * remove them.
 */
package com.elvavo.knoll.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.elvavo.knoll.Config;
import com.elvavo.knoll.appsFlyer.AppsFlyerManager;
import com.elvavo.knoll.bean.AdjustInfo;
import com.elvavo.knoll.bean.ApiResponse;
import com.elvavo.knoll.bean.AttributionInfo;
import com.elvavo.knoll.bean.VerifyReport;
import com.elvavo.knoll.internal.AttributionDataFetcher;
import com.elvavo.knoll.internal.ConfigWaitRunnable;
import com.elvavo.knoll.internal.MainHandlerHolder;
import com.elvavo.knoll.internal.PlatformIds;
import com.elvavo.knoll.internal.RetryCallback;
import com.elvavo.knoll.internal.VerifyPollingHelper;
import com.elvavo.knoll.noise.NoiseEntry;
import com.elvavo.knoll.utils.AppUtil;
import com.elvavo.knoll.utils.LogUtil;
import com.elvavo.knoll.utils.OkhttpUtil;
import com.elvavo.knoll.utils.PermissionHelper;
import com.elvavo.knoll.utils.SpUtil;

import java.util.Locale;
import java.util.Map;

/**
 * 启动页：等待后端配置 → 通知权限 → 归因 → 验证，然后进入游戏页 WebViewActivity。
 */
public class LauncherActivity extends FragmentActivity {

    /** AppsFlyer 首次归因回调的最长等待时间，超时后以默认值释放等待中的回调 */
    private static final long FIRST_ATTRIBUTION_TIMEOUT_MS = 15000;

    /**
     * Written on the main thread in onDestroy and read on the verify thread through the polling
     * stop check, which is why it is volatile.
     */
    public volatile boolean destroyed;
    public PermissionHelper permissionHelper;
    private final MainHandlerHolder handlerHolder = new MainHandlerHolder();
    /**
     * Kept in a field so that the same Runnable instance can be removed, both by the attribution
     * callbacks and in onDestroy.
     */
    private final Runnable firstAttributionTimeout = AppsFlyerManager::abortPendingFirstAttributionWaiters;
    private ConfigWaitRunnable configWaitRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(com.lanmezo.play.R.layout.activity_main);
        AppUtil.setFullScreen(this);
        NoiseEntry.run(getApplicationContext());
        // Registered here, before the activity is started, as registerForActivityResult requires.
        permissionHelper = new PermissionHelper(this);
        final LauncherFlowHelper flowHelper = new LauncherFlowHelper(this);
        configWaitRunnable = new ConfigWaitRunnable(handlerHolder, new ConfigCallback() {
            @Override
            public void onReady() {
                flowHelper.startPermissionFlow();
            }

            @Override
            public void onTimeout() {
                flowHelper.onConfigTimeout();
            }
        });
        // Posted rather than run inline, so the wait begins on the main looper after onCreate
        // returns.
        handlerHolder.mainHandler.post(configWaitRunnable);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        // Removing both pending runnables stops them from firing after the activity is destroyed.
        handlerHolder.mainHandler.removeCallbacks(configWaitRunnable);
        handlerHolder.mainHandler.removeCallbacks(firstAttributionTimeout);
        super.onDestroy();
    }

    /**
     * 按归因类型获取归因数据，然后向后端验证。带 token 启动时直接以 token 模式进入游戏页。
     */
    public void startAttributionFlow() {
        if (destroyed) {
            return;
        }
        // A non-empty token extra skips attribution and verification entirely, and the token is
        // passed on to the game page unchanged.
        String token = getIntent().getStringExtra(WebViewActivity.EXTRA_B_TOKEN);
        if (!TextUtils.isEmpty(token)) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra(WebViewActivity.EXTRA_ENTRY_MODE, WebViewActivity.EXTRA_MODE_TOKEN);
            intent.putExtra(WebViewActivity.EXTRA_B_TOKEN, token);
            openGamePage(intent);
            return;
        }
        final int attributionType = Config.getAttributionType();
        boolean adjustEnabled = attributionType != Config.SdkInitMode.APPSFLYER_ONLY.ordinal();
        boolean afEnabled = attributionType != Config.SdkInitMode.ADJUST_ONLY.ordinal();
        // The enable flags are sent as 1 or 0. For example, DUAL (2) logs 1 and 1, and ADJUST_ONLY
        // (0) logs 1 and 0.
        OkhttpUtil.logAppStart(SpUtil.getString(this, SpUtil.ADJUST_AD_ID_KEY), attributionType,
                adjustEnabled ? 1 : 0, afEnabled ? 1 : 0);

        AttributionCallback callback = new AttributionCallback() {
            @Override
            public void onSuccess(PlatformIds platformIds) {
                // The timeout is cancelled first, so it cannot release the AppsFlyer waiters after
                // a result has already arrived.
                handlerHolder.mainHandler.removeCallbacks(firstAttributionTimeout);
                verify(platformIds, attributionType);
            }

            @Override
            public void onFailure() {
                // Without attribution the backend still decides, from the empty ids.
                handlerHolder.mainHandler.removeCallbacks(firstAttributionTimeout);
                LogUtil.e("归因数据获取失败，以空归因继续验证");
                verify(new PlatformIds(), attributionType);
            }
        };
        AttributionDataFetcher fetcher = new AttributionDataFetcher();
        // Adjust-only has no AppsFlyer waiters to release, so it returns before the timeout is
        // ever posted.
        if (!afEnabled) {
            fetcher.fetchAdjustData(callback);
            return;
        }
        // Posted before the fetch starts, so a fetch that never calls back is still released after
        // 15 seconds.
        handlerHolder.mainHandler.postDelayed(firstAttributionTimeout, FIRST_ATTRIBUTION_TIMEOUT_MS);
        if (!adjustEnabled) {
            fetcher.fetchAppsFlyerData(callback);
        } else {
            fetcher.fetchDualSdkData(callback);
        }
    }

    /**
     * 在后台线程轮询后端验证接口；成功时保存归因信息并进入游戏页，失败时以已保存的归因进入。
     */
    private void verify(final PlatformIds platformIds, final int attributionType) {
        OkhttpUtil.logAttributionFlowEnd(platformIds.adjustAdId, platformIds.afAdId);
        // Read on the calling thread before the worker starts. When nothing is cached, afData is
        // null and the report's appsflyerInfo is null as well.
        final Map<String, Object> conversionData = AppsFlyerManager.getCachedConversionData();
        final String afData = conversionData != null ? new Gson().toJson(conversionData) : null;
        new Thread(() -> {
            VerifyReport report = new VerifyReport();
            report.setPlatform(Config.getPlatform());
            report.setVersion(AppUtil.getAppVersion(this));
            report.setAppName(getPackageName());
            report.setAdId(platformIds.adjustAdId);
            report.setAppsflyerId(platformIds.afAdId);
            // The Adjust network is used whenever it is non-empty; otherwise the AppsFlyer network
            // is sent, which may itself be null or empty.
            report.setNetwork(!TextUtils.isEmpty(platformIds.adjustNetwork) ? platformIds.adjustNetwork : platformIds.afNetwork);
            report.setCountry(Locale.getDefault().getCountry());
            report.setStartTime(OkhttpUtil.getStartTime());
            report.setAppsflyerInfo(afData);
            try {
                // If reading the advertising id throws, an empty id is sent instead of abandoning
                // the report.
                report.setAdvertisingId(AppUtil.getStableAdvertisingId(this));
            } catch (Exception e) {
                report.setAdvertisingId("");
            }
            final String url = Config.getBaseUrl() + Config.API_VERIFY;
            // Repeats postVerify until a response has code 0 and non-null data, and then calls
            // onSuccess; otherwise it ends in onFailure. The last argument lets polling stop once
            // the activity is destroyed.
            VerifyPollingHelper.poll(url, () -> OkhttpUtil.postVerify(url, report),
                    response -> response.getCode() == 0 && response.getData() != null,
                    new RetryCallback() {
                        @Override
                        public void onSuccess(ApiResponse response) {
                            onVerified(platformIds, attributionType, response.getData(), afData);
                        }

                        @Override
                        public void onFailure() {
                            // Opens the game page with a bare intent that has no entry mode and no
                            // extras.
                            runOnUiThread(() -> openGamePage(new Intent(LauncherActivity.this, WebViewActivity.class)));
                        }
                    },
                    () -> destroyed);
        }, "launcher-verify").start();
    }

    /**
     * Runs on the verify thread. It builds and stores the attribution record there, then switches
     * to the UI thread only to open the page.
     */
    private void onVerified(PlatformIds platformIds, int attributionType, AttributionInfo attribution, String afData) {
        AdjustInfo adjustInfo = new AdjustInfo();
        adjustInfo.setDeviceBrand(Build.BRAND);
        adjustInfo.setSystemVersion(Build.VERSION.RELEASE);
        adjustInfo.setSystemModel(Build.MODEL);
        adjustInfo.setEnvironment("production");
        // APPSFLYER_ONLY stores the AppsFlyer dev key, while ADJUST_ONLY and DUAL both store the
        // Adjust token.
        adjustInfo.setAppToken(attributionType == Config.SdkInitMode.APPSFLYER_ONLY.ordinal()
                ? Config.getAppsFlyerToken() : Config.getAdjustToken());
        adjustInfo.setRawAdId(platformIds.adjustAdId);
        adjustInfo.setRawAfId(platformIds.afAdId);
        adjustInfo.setRawAfData(afData);
        adjustInfo.setAttribution(attribution);
        adjustInfo.setAttributionType(attributionType);
        String adjustInfoJson = new Gson().toJson(adjustInfo);
        // Picks the first non-empty ad id: the backend's adId, then Adjust's, then AppsFlyer's.
        // For example, if the backend and Adjust ids are both empty, afAdId is used even when it
        // is null.
        String adId = !TextUtils.isEmpty(attribution.getAdId()) ? attribution.getAdId()
                : !TextUtils.isEmpty(platformIds.adjustAdId) ? platformIds.adjustAdId : platformIds.afAdId;
        SpUtil.putString(this, SpUtil.ADJUST_INFO_KEY, adjustInfoJson);
        // A null id is stored as an empty string. This key is what GlobalApplication.onCreate and
        // startAttributionFlow read back on later launches.
        SpUtil.putString(this, SpUtil.ADJUST_AD_ID_KEY, adId != null ? adId : "");
        LogUtil.d("验证成功，保存归因信息: " + adjustInfoJson);
        runOnUiThread(() -> {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra(WebViewActivity.EXTRA_ENTRY_MODE, WebViewActivity.EXTRA_MODE_ATTRIBUTION);
            intent.putExtra(WebViewActivity.EXTRA_ADJUST_INFO, adjustInfoJson);
            openGamePage(intent);
        });
    }

    /**
     * Every route to the game page passes through here. The destroyed check stops a late result
     * from starting the page after the launcher is gone, and finish takes the launcher off the
     * back stack.
     */
    private void openGamePage(Intent intent) {
        if (destroyed) {
            return;
        }
        startActivity(intent);
        finish();
    }
}
