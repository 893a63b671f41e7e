/*
 * Receives the result of the start() call made during SDK initialization. Success only logs the
 * time; an error is reported through OkhttpUtil with the current static UID.
 */
package com.elvavo.knoll.appsFlyer;

import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.elvavo.knoll.internal.TimeFormatter;
import com.elvavo.knoll.utils.LogUtil;
import com.elvavo.knoll.utils.OkhttpUtil;

/**
 * AppsFlyer SDK start() 启动结果监听器。
 * 成功时记录日志，失败时上报错误信息。
 */
public final class AppsFlyerStartListener implements AppsFlyerRequestListener {
    @Override
    public final void onSuccess() {
        LogUtil.d("AppsFlyer SDK onSuccess time: " + TimeFormatter.currentTime());
    }

    @Override
    public final void onError(int errorCode, String errorMessage) {
        // The UID is still null here if none has been stored yet.
        OkhttpUtil.logAfStartFailed(AppsFlyerManager.appsFlyerUid, errorCode, errorMessage);
    }
}
