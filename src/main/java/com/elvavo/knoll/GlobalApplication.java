/*
 * Runs the app's startup work in a fixed order. It first publishes the Context that static helpers
 * read through getContext and clears the config-loaded flag. It then opens the session and sends
 * the package-data request, and initializes one or both attribution SDKs according to the
 * attribution type. After those come Facebook, OneSignal and the ads. It also hands WorkManager a
 * default configuration on demand.
 */
package com.elvavo.knoll;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

import com.elvavo.knoll.ads.AdManager;
import com.elvavo.knoll.adjust.AdjustManager;
import com.elvavo.knoll.appsFlyer.AppsFlyerManager;
import com.elvavo.knoll.internal.SharedInstances;
import com.elvavo.knoll.notification.OneSignalManager;
import com.elvavo.knoll.notification.WorkerUtil;
import com.elvavo.knoll.utils.AppUtil;
import com.elvavo.knoll.utils.OkhttpUtil;
import com.elvavo.knoll.utils.SpUtil;

/**
 * 应用入口（manifest 的 application）。
 * 先保存全局 Context，再开启会话、请求后端配置，并按归因类型初始化归因 SDK、Facebook、OneSignal 与广告。
 * 它也向 WorkManager 提供配置，因为没有 manifest 合并来注册 WorkManager 的初始化器。
 */
public class GlobalApplication extends Application implements androidx.work.Configuration.Provider {

    /**
     * Assigned in onCreate and never cleared. It stays null until then, so static readers such as
     * Config.resourceString must handle null.
     */
    private static Context context;
    /** 后端配置是否已返回（或等待已超时） */
    private static volatile boolean configLoaded;

    public static Context getContext() {
        return context;
    }

    public static boolean isConfigLoaded() {
        return configLoaded;
    }

    public static void setConfigLoaded(boolean loaded) {
        configLoaded = loaded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before any other initializer runs, so that anything they reach through
        // getContext() already sees a non-null Context.
        context = this;
        configLoaded = false;
        WorkerUtil.resetScheduleTimeList(this);

        OkhttpUtil.initSession();
        OkhttpUtil.getPackageData(getPackageName(), AppUtil.getAppVersion(this),
                SpUtil.getString(this, SpUtil.ADJUST_AD_ID_KEY), "");

        // Both checks below pass for DUAL (2), which initializes both SDKs. ADJUST_ONLY (0)
        // initializes only Adjust, and APPSFLYER_ONLY (1) only AppsFlyer.
        int attributionType = Config.getAttributionType();
        if (attributionType != Config.SdkInitMode.APPSFLYER_ONLY.ordinal()) {
            AdjustManager.getInstance().initAdjustSDK();
        }
        if (attributionType != Config.SdkInitMode.ADJUST_ONLY.ordinal()) {
            AppsFlyerManager.getInstance().initAppsFlyerSDK();
        }
        SharedInstances.facebookSdkInitializer.initialize();
        OneSignalManager.init();
        AdManager.getInstance().init(this);
    }

    @NonNull
    @Override
    public androidx.work.Configuration getWorkManagerConfiguration() {
        // Plain default settings. WorkManager asks for them on first use, because this Application
        // implements Configuration.Provider.
        return new androidx.work.Configuration.Builder().build();
    }
}
