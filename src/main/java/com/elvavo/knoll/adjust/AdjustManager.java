/*
 * Wraps the Adjust SDK for the app. It does a one-time setup that builds a production AdjustConfig
 * whose listeners only log, and it has static helpers that read the Adjust ID and the attribution
 * network through callbacks and send events with string callback parameters. The helpers pass work
 * straight to the SDK and keep no state of their own; only initAdjustSDK reads and sets the shared
 * initialized flag.
 */
package com.elvavo.knoll.adjust;

import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.LogLevel;
import com.elvavo.knoll.Config;
import com.elvavo.knoll.GlobalApplication;
import com.elvavo.knoll.internal.TimeFormatter;
import com.elvavo.knoll.utils.LogUtil;
import com.elvavo.knoll.utils.OkhttpUtil;

import java.util.Map;

/**
 * Adjust SDK管理类
 * 负责Adjust SDK的初始化、配置和事件上报
 * <p>
 * 全局唯一实例模式
 */
public final class AdjustManager {

    // 全局唯一实例对象
    private static AdjustManager instance;
    /**
     * Set to true once a call passes the token check and enters setup, and never reset, so the SDK
     * is configured at most once per process. It is volatile so the unlocked check at the top of
     * initAdjustSDK sees a write made on another thread.
     */
    private static volatile boolean initialized;

    private AdjustManager() {
    }

    /**
     * 全局唯一实例获取方法
     */
    public static AdjustManager getInstance() {
        // Creates the instance on first call; every method except initAdjustSDK is static and does
        // not need it.
        if (instance == null) {
            instance = new AdjustManager();
        }
        return instance;
    }

    /**
     * 获取Adjust ID
     *
     * @param callback Adjust ID 回调接口
     */
    public static void getAdId(AdjustAdIdCallback callback) {
        if (callback == null) {
            return; // 如果回调接口为空，直接返回
        }

        // 获取Adjust ID
        Adjust.getAdid(id -> {
            // A null ID from the SDK is passed on as an empty string, so callers should test for
            // isEmpty, not null.
            String adId = id != null ? id : "";
            callback.onAdIdReceived(adId);
            // Runs after the caller's callback and gets the raw id, which may be null, not the
            // substituted empty string.
            OkhttpUtil.logAdjustGetIdSuccess(id);
        });
    }

    /**
     * 获取Attribution信息
     *
     * @param callback Attribution信息回调接口
     */
    public static void getAttribution(AdjustAttributionCallback callback) {
        if (callback == null) {
            return; // 如果回调接口为空，直接返回
        }

        Adjust.getAttribution(attribution -> {
            // A null attribution and a null network both become an empty string, so the callback
            // never receives null.
            String network = attribution != null && attribution.network != null ? attribution.network : "";
            callback.onAttributionReceived(network);
        });
    }

    /**
     * 回调接口，用于获取 Adjust ID
     */
    public interface AdjustAdIdCallback {
        /**
         * 获取到Adjust ID时触发
         *
         * @param adId 获取到的Adjust ID，如果获取失败，为空字符串
         */
        void onAdIdReceived(String adId);
    }

    /**
     * 回调接口，用于获取 Adjust Attribution 信息
     */
    public interface AdjustAttributionCallback {
        /**
         * 获取到Attribution信息时触发
         *
         * @param network 获取到的归因渠道(network)，如果获取失败，为空字符串
         */
        void onAttributionReceived(String network);
    }

    /**
     * 初始化Adjust SDK
     * <p>
     * 配置Adjust SDK初始化参数，设置归因、事件和会话跟踪监听器，并配置深度链接响应监听器
     */
    public final void initAdjustSDK() {
        // 检查是否已经初始化
        if (initialized) {
            LogUtil.d("Adjust SDK 已经初始化过，跳过重复初始化");
            return;
        }

        // 获取全局上下文对象
        Context context = GlobalApplication.getContext();

        // 从配置管理器获取appToken
        String appToken = Config.getAdjustToken();
        // An empty token returns before the flag is set, so a later call can still run setup once
        // a token is available.
        if (appToken.isEmpty()) {
            LogUtil.e("Adjust appToken 为空，无法初始化 SDK");
            return;
        }

        // This is the second check, made under the class lock. Two threads may both pass the
        // unlocked test, but only the first to get here sets the flag and goes on. The flag is set
        // before the config is built, so a concurrent caller also skips while setup is still
        // running.
        synchronized (AdjustManager.class) {
            if (initialized) {
                LogUtil.d("Adjust SDK 正在初始化中，跳过重复初始化");
                return;
            }
            initialized = true;
        }

        // The environment is always production; debug mode only raises the log level below.
        AdjustConfig config = new AdjustConfig(context, appToken, AdjustConfig.ENVIRONMENT_PRODUCTION);

        // 设置日志级别
        if (Config.isDebugMode()) {
            config.setLogLevel(LogLevel.VERBOSE);
        }

        // 设置归因变化监听器
        config.setOnAttributionChangedListener(attribution -> {
            // The listener only logs and keeps nothing, so the network has to be read later
            // through getAttribution.
            if (attribution != null) {
                LogUtil.d("Adjust SDK 归因数据回传成功: time: " + TimeFormatter.getFormattedTime());
                LogUtil.d("Attribution attribute: trackerToken = " + attribution.trackerToken);
                LogUtil.d("Attribution attribute: trackerName = " + attribution.trackerName);
                // network 非organic，则认为是点广告带来的新增量
                LogUtil.d("Attribution attribute: network = " + attribution.network);
                LogUtil.d("Attribution attribute: campaign = " + attribution.campaign);
                LogUtil.d("Attribution attribute: adgroup = " + attribution.adgroup);
                LogUtil.d("Attribution attribute: creative = " + attribution.creative);
                LogUtil.d("Attribution attribute: clickLabel = " + attribution.clickLabel);
                LogUtil.d("Attribution attribute: costType = " + attribution.costType);
                LogUtil.d("Attribution attribute: costAmount = " + attribution.costAmount);
                LogUtil.d("Attribution attribute: costCurrency = " + attribution.costCurrency);
                LogUtil.d("Attribution attribute: fbInstallReferrer = " + attribution.fbInstallReferrer);
                LogUtil.d("Attribution attribute: jsonResponse = " + attribution.jsonResponse);

                // Adjust 把自然量和广告量区分开
                if ("Organic".equals(attribution.network)) {
                    // Reached only when network equals "Organic" exactly, case included; any other
                    // value, including null, is logged as non-organic.
                    LogUtil.d("Adjust 自然量 (Organic) - network: " + attribution.network);
                } else {
                    LogUtil.d("Adjust 非自然量 (Non-organic) - network: " + attribution.network);
                }
            }
        });


        // 添加事件跟踪成功的监听器
        config.setOnEventTrackingSucceededListener(adjustEventSuccess -> LogUtil.d("Event success data: " + adjustEventSuccess.toString()));

        // 添加事件跟踪失败的监听器
        config.setOnEventTrackingFailedListener(adjustEventFailure -> LogUtil.d("Event failure data: " + adjustEventFailure.toString()));

        // 添加会话跟踪成功的监听器
        config.setOnSessionTrackingSucceededListener(session -> LogUtil.d("Adjust SDK 会话跟踪成功（初始化成功）: time: " + TimeFormatter.getFormattedTime() + "Session success data :" + session.toString()));
        // 添加会话跟踪失败的监听器
        config.setOnSessionTrackingFailedListener(session -> LogUtil.e("Adjust SDK 会话跟踪失败（初始化失败）: time: " + TimeFormatter.getFormattedTime() + "Session failure data :" + session.toString()));

        // 设置深度链接监听器
        config.setOnDeferredDeeplinkResponseListener(uri -> {
            // 打印深度链接信息以供调试和跟踪
            LogUtil.d("Deeplink URL: " + uri);

            // 返回true，Adjust SDK 会处理跳转到 Deep link
            return true;
        });
        // 设置后台发送
        config.enableSendingInBackground();
        config.setFbAppId(Config.getFacebookId());
        LogUtil.d("开始初始化Adjust SDK: time: " + TimeFormatter.getFormattedTime());
        // 使用设置的配置信息初始化Adjust SDK
        Adjust.initSdk(config);
        // Logged as soon as initSdk returns; whether the session succeeded arrives later through
        // the session listeners set above.
        LogUtil.d("Adjust SDK 初始化流程完成");
    }

    /**
     * 跟踪自定义事件
     *
     * @param eventToken Adjust平台上的事件token（必填）
     * @param params     自定义参数（可选，将作为 callbackParameters 发送）
     */
    public static void trackEvent(String eventToken, Map<String, Object> params) {
        // 校验事件 token
        if (eventToken == null || eventToken.isEmpty()) {
            // Null and empty tokens stop here, so no AdjustEvent is built and nothing is sent.
            LogUtil.e("Adjust eventToken为空，无法上报事件");
            return;
        }

        // 创建 Adjust 事件对象
        AdjustEvent adjustEvent = new AdjustEvent(eventToken);

        // 添加自定义参数
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                // Entries with a null key or value are skipped, and other values are sent as their
                // toString form; for example, {"level": 3, "mode": null} sends only level=3.
                if (key != null && value != null) {
                    adjustEvent.addCallbackParameter(key, value.toString());
                }
            }
        }

        // 上报事件
        Adjust.trackEvent(adjustEvent);
        LogUtil.d("Adjust trackEvent: " + eventToken);
    }
}
