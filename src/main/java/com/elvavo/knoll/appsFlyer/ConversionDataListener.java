/*
 * Handles AppsFlyer conversion results on behalf of AppsFlyerManager. On success it caches the raw
 * conversion map and the network name resolved from it. On both success and failure it saves the
 * AppsFlyer UID and then calls notifyAttributionCallbacks. App-open attribution and attribution
 * failures are only logged.
 */
package com.elvavo.knoll.appsFlyer;

import android.content.Context;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.elvavo.knoll.utils.LogUtil;
import com.elvavo.knoll.utils.OkhttpUtil;

import java.util.Map;

/**
 * AppsFlyer 归因回调：保存归因数据、渠道名与 UID，并释放等待中的 getAdId / getAttribution 回调。
 */
final class ConversionDataListener implements AppsFlyerConversionListener {

    private final AppsFlyerManager manager;
    private final Context appContext;
    private final AppsFlyerLib appsFlyer;

    ConversionDataListener(AppsFlyerManager manager, Context appContext, AppsFlyerLib appsFlyer) {
        this.manager = manager;
        this.appContext = appContext;
        this.appsFlyer = appsFlyer;
    }

    @Override
    public void onConversionDataSuccess(Map<String, Object> conversionData) {
        LogUtil.d("AppsFlyer onConversionDataSuccess: " + conversionData);
        // Cached before notifying, so that waiters released by notifyAttributionCallbacks can
        // already read the data through getCachedConversionData.
        manager.cachedConversionData = conversionData;
        // Uses the AppsFlyerManager class object as the lock, the same monitor that its static
        // synchronized methods hold.
        synchronized (AppsFlyerManager.class) {
            AppsFlyerManager.attribution = AppsFlyerManager.resolveNetworkName(conversionData);
        }
        AppsFlyerManager.saveAppsFlyerUid(appContext, appsFlyer);
        manager.notifyAttributionCallbacks();
    }

    /** 归因失败：上报失败事件，UID 照常保存，渠道按 Organic 释放 */
    @Override
    public void onConversionDataFail(String error) {
        LogUtil.e("AppsFlyer onConversionDataFail: " + error);
        OkhttpUtil.logAfAttributionFailed(appsFlyer.getAppsFlyerUID(appContext));
        // The UID is saved before waiters are notified, exactly as in the success path.
        AppsFlyerManager.saveAppsFlyerUid(appContext, appsFlyer);
        manager.notifyAttributionCallbacks();
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> attributionData) {
        LogUtil.d("AppsFlyer onAppOpenAttribution: " + attributionData);
    }

    @Override
    public void onAttributionFailure(String error) {
        LogUtil.e("AppsFlyer onAttributionFailure: " + error);
    }
}
