/*
 * Wraps the AppsFlyer SDK in one lazily created instance that starts the SDK once, passes FCM
 * tokens on as uninstall tokens, logs custom events, and gives callers the attribution network
 * name and the AppsFlyer UID. During the first-attribution wait (the SP_DATA preferences lack the
 * ad-id key), these requests are answered from static fields if those are set; otherwise the
 * callbacks are queued in two lists. The notify methods drain the lists, and
 * abortPendingFirstAttributionWaiters drains them with defaults on timeout. After the wait, values
 * come from the ADJUST_INFO JSON in preferences. Static fields are guarded by the class lock, and
 * when both are held the list monitor is taken first.
 */
package com.elvavo.knoll.appsFlyer;

import android.content.Context;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.google.gson.Gson;
import com.elvavo.knoll.Config;
import com.elvavo.knoll.GlobalApplication;
import com.elvavo.knoll.bean.AdjustInfo;
import com.elvavo.knoll.internal.TimeFormatter;
import com.elvavo.knoll.internal.ExceptionLogger;
import com.elvavo.knoll.utils.LogUtil;
import com.elvavo.knoll.utils.OkhttpUtil;
import com.elvavo.knoll.utils.SpUtil;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * AppsFlyer统一管理类
 * 负责初始化、归因回调、事件追踪和卸载令牌更新。
 */
public final class AppsFlyerManager {

    /**
     * 获取归因结果的回调
     */
    public interface AppsFlyerAttributionCallback {
        void onAttributionReceived(String network);
    }

    /**
     * 获取广告 ID 的回调
     */
    public interface AppsFlyerAdIdCallback {
        void onAdIdReceived(String adId);
    }

    /**
     * Created on first use by getInstance and never replaced.
     */
    private static AppsFlyerManager instance;
    /**
     * Private and never reset in this class, so once it is set, later init calls return early even
     * if the SDK calls that follow fail.
     */
    private static volatile boolean sdkInitialized = false; // AppsFlyer SDK 是否已开始初始化
    /**
     * Nothing in this class assigns it, so getCachedConversionData returns null until other code
     * in the package sets it.
     */
    Map cachedConversionData = null;
    /**
     * Null means no network name is known yet; timeout sets it to Organic. This class reads and
     * writes it under the class lock.
     */
    static String attribution;
    /**
     * Null means no UID has been read yet; an empty string means the SDK returned none or the wait
     * timed out.
     */
    static String appsFlyerUid;
    /**
     * Callbacks waiting for a network name; elements are raw Objects and are cast when drained.
     */
    private final CopyOnWriteArrayList attributionCallbacks = new CopyOnWriteArrayList<>();
    /**
     * Callbacks waiting for the UID; guarded by its own monitor and drained by
     * notifyAdIdCallbacks.
     */
    private final CopyOnWriteArrayList adIdCallbacks = new CopyOnWriteArrayList<>();

    private AppsFlyerManager() {
    }

    // 获取归因缓存数据
    public static Map<String, Object> getCachedConversionData() {
        return getInstance().cachedConversionData;
    }

    /**
     * Synchronized so that two threads calling it first still share one instance.
     */
    public static synchronized AppsFlyerManager getInstance() {
        if (instance == null) {
            instance = new AppsFlyerManager();
        }
        return instance;
    }

    /**
     * 初始化 AppsFlyer SDK。
     */
    public final void initAppsFlyerSDK() {
        // A cheap volatile check before the locked re-check below, which lets only one thread
        // continue.
        if (sdkInitialized) {
            LogUtil.d("AppsFlyer SDK 已经初始化过，跳过重复初始化");
            return;
        }

        Context appContext = GlobalApplication.getContext();
        String appToken = Config.getAppsFlyerToken();
        // Returning here leaves the flag false, so a later call can still initialize once a token
        // is configured.
        if (appToken.isEmpty()) {
            LogUtil.e("AppsFlyer appToken 为空，无法初始化 SDK");
            return;
        }

        synchronized (AppsFlyerManager.class) {
            if (sdkInitialized) {
                LogUtil.d("AppsFlyer SDK 正在初始化中，跳过重复初始化");
                return;
            }
            // Set before the SDK calls, so a concurrent caller returns while initialization is
            // still running.
            sdkInitialized = true;
        }

        AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
        appsFlyer.setDebugLog(Config.isDebugMode());
        ConversionDataListener conversionListener = new ConversionDataListener(
                this,
                appContext,
                appsFlyer
        );
        LogUtil.d("开始初始化AppsFlyer SDK: time: " + TimeFormatter.currentTime());
        appsFlyer.init(appToken, conversionListener, appContext);
        // The SDK takes this value in seconds, so launches within a minute of each other are not
        // counted as new sessions.
        appsFlyer.setMinTimeBetweenSessions(60);
        appsFlyer.start(appContext, appToken, new AppsFlyerStartListener());
        LogUtil.d("AppsFlyer SDK 初始化流程完成");
    }

    /**
     * 是否仍处于首次归因等待期。
     * 本地 SP_DATA 中没有 has_entered_adId 标记就视为首次等待期。
     */
    public static boolean isPendingFirstAttribution(Context context) {
        // A null context gives false, which callers read as "not pending"; getAdId checks for null
        // earlier, so it never reaches this case.
        return context != null
                && !context.getSharedPreferences("SP_DATA", Context.MODE_PRIVATE).contains(SpUtil.ADJUST_AD_ID_KEY);
    }

    /**
     * 统一获取广告归因 ID（AppsFlyer UID）。
     *
     * @param callback 回调对象，返回本次解析到的广告归因 ID（可能为空字符串）
     */
    public static void getAdId(AppsFlyerAdIdCallback callback) {
        if (callback == null) {
            return;
        }
        Context appContext = GlobalApplication.getContext();
        if (appContext == null) {
            callback.onAdIdReceived("");
            return;
        }
        // Once first attribution is done, the persisted ADJUST_INFO is the source. A missing
        // record, an unparseable record or an empty raw id all give "".
        if (!isPendingFirstAttribution(appContext)) {
            AdjustInfo cacheInfo = loadAdjustInfo(appContext);
            String afId = cacheInfo != null && !TextUtils.isEmpty(cacheInfo.getRawAfId())
                    ? cacheInfo.getRawAfId()
                    : "";
            LogUtil.d("AppsFlyer UID 来源=已归因缓存(ADJUST_INFO), value: " + afId);
            callback.onAdIdReceived(afId);
            return;
        }

        synchronized (AppsFlyerManager.class) {
            if (appsFlyerUid != null) {
                LogUtil.d("AppsFlyer UID 来源=getAdId(内存缓存命中), value: " + appsFlyerUid);
                callback.onAdIdReceived(appsFlyerUid);
                return;
            }
        }

        AppsFlyerManager manager = getInstance();
        // Re-checking while the list monitor is held closes the gap with notifyAdIdCallbacks: the
        // callback is either answered now or queued before the next drain. Callbacks run while
        // these locks are held.
        synchronized (manager.adIdCallbacks) {
            synchronized (AppsFlyerManager.class) {
                if (appsFlyerUid != null) {
                    callback.onAdIdReceived(appsFlyerUid);
                    return;
                }
            }
            manager.adIdCallbacks.add(callback);
            LogUtil.d("AppsFlyer UID 来源=getAdId(等待onConversionDataSuccess), 等待数: " + manager.adIdCallbacks.size());
        }
    }

    /**
     * 统一获取渠道归因结果（AppsFlyer network）。
     *
     * @param callback 回调对象，返回本次解析到的渠道归因名（无归因时为 Organic）
     */
    public static void getAttribution(AppsFlyerAttributionCallback callback) {
        if (callback == null) {
            return;
        }
        Context appContext = GlobalApplication.getContext();
        // A null context skips the persisted cache and uses the in-memory value or the queue
        // instead.
        if (appContext != null && !isPendingFirstAttribution(appContext)) {
            AdjustInfo cacheInfo = loadAdjustInfo(appContext);
            String channelName = cacheInfo != null
                    && cacheInfo.getAttribution() != null
                    && !TextUtils.isEmpty(cacheInfo.getAttribution().getNetwork())
                    ? cacheInfo.getAttribution().getNetwork()
                    : "Organic";
            LogUtil.d("AppsFlyer network 来源=已归因缓存(ADJUST_INFO), value: " + channelName);
            callback.onAttributionReceived(channelName);
            return;
        }

        AppsFlyerManager manager = getInstance();
        synchronized (AppsFlyerManager.class) {
            if (attribution != null) {
                callback.onAttributionReceived(attribution);
                return;
            }
        }
        // The same check-then-queue pattern as getAdId, so a queued callback cannot miss a drain
        // that is already under way.
        synchronized (manager.attributionCallbacks) {
            synchronized (AppsFlyerManager.class) {
                if (attribution != null) {
                    callback.onAttributionReceived(attribution);
                    return;
                }
            }
            manager.attributionCallbacks.add(callback);
            LogUtil.d("AppsFlyer 归因数据尚未返回，添加到等待列表，当前等待数量: " + manager.attributionCallbacks.size());
        }
    }

    /** 通知所有等待归因结果的回调，未归因时默认 Organic。 */
    final void notifyAttributionCallbacks() {
        // Holding the list monitor keeps getAttribution from adding during the loop. Clearing
        // afterwards means each queued callback is called once.
        synchronized (attributionCallbacks) {
            final String resolved;
            synchronized (AppsFlyerManager.class) {
                resolved = attribution != null ? attribution : "Organic";
            }
            for (Object callbackObj : attributionCallbacks) {
                AppsFlyerAttributionCallback callback = (AppsFlyerAttributionCallback) callbackObj;
                if (callback != null) {
                    callback.onAttributionReceived(resolved);
                }
            }
            attributionCallbacks.clear();
        }
    }

    /**
     * Returns null for an empty string or for JSON that fails to parse; the parse error is logged
     * and not thrown.
     */
    private static AdjustInfo loadAdjustInfo(Context appContext) {
        String adjustInfoJson = SpUtil.getString(appContext, SpUtil.ADJUST_INFO_KEY);
        if (TextUtils.isEmpty(adjustInfoJson)) {
            return null;
        }
        try {
            return new Gson().fromJson(adjustInfoJson, AdjustInfo.class);
        } catch (Exception e) {
            ExceptionLogger.log(e, new StringBuilder("解析 ADJUST_INFO_KEY 失败: "));
            return null;
        }
    }

    /**
     * 更新 AppsFlyer 卸载追踪令牌。
     *
     * @param token 最新 FCM Token
     */
    public static void updateUninstallToken(String token) {
        Context appContext = GlobalApplication.getContext();
        if (appContext == null) {
            LogUtil.e("Context is null, cannot update AppsFlyer uninstall token");
            return;
        }
        // An empty token is dropped and not sent to the SDK.
        if (TextUtils.isEmpty(token)) {
            LogUtil.e("FCM token is empty, skip updateServerUninstallToken");
            return;
        }
        AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
        appsFlyer.updateServerUninstallToken(appContext, token);
        LogUtil.d("AppsFlyer uninstall token updated");
    }

    /**
     * 上报自定义事件到 AppsFlyer。
     *
     * @param eventName 事件名
     * @param data      事件参数
     */
    public static void trackEvent(String eventName, Map<String, Object> data) {
        Context context = GlobalApplication.getContext();
        if (context == null) {
            LogUtil.e("Context is null, cannot track event");
            return;
        }

        AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
        // No request listener is passed, so the outcome of the upload is not observed here.
        appsFlyer.logEvent(context, eventName, data, null);
        LogUtil.d("AppsFlyer trackEvent: " + eventName);
    }

    /**
     * 从归因回调元数据中提取渠道名。
     */
    // 非自然量按优先级选取渠道名：media_source > campaign，否则为 Non-organic。
    static String resolveNetworkName(Map conversionData) {
        // A missing af_status counts as Organic, and any status other than exactly Non-organic
        // gives Organic. Example: af_status Non-organic, media_source "", campaign summer gives
        // summer.
        Object afStatus = conversionData.get("af_status");
        String status = afStatus != null ? afStatus.toString() : "Organic";
        Object mediaSource = conversionData.get("media_source");
        Object campaign = conversionData.get("campaign");

        if ("Non-organic".equals(status)) {
            if (mediaSource != null && !mediaSource.toString().isEmpty()) {
                return mediaSource.toString();
            }
            if (campaign != null && !campaign.toString().isEmpty()) {
                return campaign.toString();
            }
            return "Non-organic";
        }
        return "Organic";
    }

    // 从 AppsFlyer SDK 读取 UID 并保存，首次拿到非空 UID 且仍在首次归因等待期时上报成功
    static void saveAppsFlyerUid(Context appContext, AppsFlyerLib appsFlyer) {
        // Null and empty UIDs are both stored as "", which still marks the UID as read.
        String uid = appsFlyer.getAppsFlyerUID(appContext);
        if (uid == null || uid.isEmpty()) {
            uid = "";
        }
        boolean wasNull;
        // wasNull is captured in the same locked step as the write, so only the first save can
        // send the success report.
        synchronized (AppsFlyerManager.class) {
            wasNull = appsFlyerUid == null;
            appsFlyerUid = uid;
        }
        LogUtil.d("AppsFlyer UID 来源=onConversionDataSuccess, value: " + uid);
        // The success report goes out only for a non-empty UID during the first-attribution wait.
        if (wasNull && !uid.isEmpty() && isPendingFirstAttribution(appContext)) {
            OkhttpUtil.logAfAttributionSuccess(uid);
        }
        // Waiters are released even when the UID is "", so they are not left waiting.
        notifyAdIdCallbacks();
    }

    /** 通知所有等待广告 ID 的回调 */
    static void notifyAdIdCallbacks() {
        final String resolved;
        // The value is read, and the class lock released, before the list monitor is taken, which
        // keeps the list-before-class lock order.
        synchronized (AppsFlyerManager.class) {
            resolved = appsFlyerUid != null ? appsFlyerUid : "";
        }
        AppsFlyerManager manager = getInstance();
        synchronized (manager.adIdCallbacks) {
            if (manager.adIdCallbacks.isEmpty()) {
                return;
            }
            for (Object callbackObj : manager.adIdCallbacks) {
                AppsFlyerAdIdCallback callback = (AppsFlyerAdIdCallback) callbackObj;
                if (callback != null) {
                    callback.onAdIdReceived(resolved);
                }
            }
            manager.adIdCallbacks.clear();
        }
    }

    /**
     * 首次归因等待超时时，以默认值释放所有等待中的回调。
     */
    public static void abortPendingFirstAttributionWaiters() {
        // Does nothing without a context or after first attribution has completed.
        Context appContext = GlobalApplication.getContext();
        if (appContext == null) {
            return;
        }
        if (!isPendingFirstAttribution(appContext)) {
            return;
        }
        // Only missing values are filled, so a network name or UID that has already arrived is
        // kept.
        synchronized (AppsFlyerManager.class) {
            if (attribution == null) {
                attribution = "Organic";
            }
            if (appsFlyerUid == null) {
                appsFlyerUid = "";
            }
        }
        LogUtil.e("AppsFlyer 首次归因等待超时，释放 pending 回调");
        AppsFlyerManager manager = getInstance();
        manager.notifyAttributionCallbacks();
        notifyAdIdCallbacks();
    }
}
