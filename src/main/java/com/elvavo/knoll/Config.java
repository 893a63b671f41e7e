/*
 * Holds fixed backend API paths and WebView log action names, plus getters that read JVM system
 * properties again on every call, with a built-in default when a property is absent. A property
 * set or cleared while the app runs therefore takes effect on the next read. The two Facebook
 * values come instead from string resources, through the Context that GlobalApplication stores in
 * its onCreate. Before that Context is stored, those two getters return an empty string.
 */
package com.elvavo.knoll;

import android.content.Context;
import android.content.res.Configuration;

/**
 * 应用配置：后端地址与接口路径、归因类型、各 SDK 的 token / id、广告开关、调试开关。
 * <p>
 * The values that change between runs are settings read from system properties on every call
 * (knoll.baseUrl, knoll.attributionType, knoll.debug, knoll.includeOneSignal, ...), so a run or a
 * test points the app at the backend stand-in on this machine.
 */
public final class Config {

    /** 后端接口路径，拼在 {@link #getBaseUrl()} 之后 */
    public static final String API_GET_PACKAGE_DATA = "/api/package/data";
    public static final String API_LOG_ACTION_PATH = "/api/log/action";
    public static final String API_VERIFY = "/api/verify";

    /** 归因 SDK 初始化模式；{@link #getAttributionType()} 返回其 ordinal */
    public enum SdkInitMode {
        ADJUST_ONLY,
        APPSFLYER_ONLY,
        DUAL
    }

    /** WebView 生命周期日志的 action 名 */
    public static final class LOG_ACTION {
        public static final String WV_ON_CREATE = "wv_on_create";
        public static final String WV_ON_PAGE_STARTED = "wv_on_page_started";
        public static final String WV_ON_PAGE_FINISHED = "wv_on_page_finished";
        public static final String WV_ON_RECEIVED_ERROR = "wv_on_received_error";
        public static final String WV_ON_RECEIVED_HTTP_ERROR = "wv_on_received_http_error";
        public static final String WV_ON_WEBGLLOSS = "wv_on_webglloss";

        private LOG_ACTION() {
        }
    }

    private Config() {
    }

    /**
     * Returns the trimmed property, or defaultValue only when the property is unset. A property
     * set to blanks trims to an empty string rather than falling back to the default.
     */
    private static String setting(String name, String defaultValue) {
        String value = System.getProperty(name);
        return value != null ? value.trim() : defaultValue;
    }

    /**
     * Boolean.parseBoolean accepts only a case-insensitive "true". Any other text, such as "yes"
     * or "1", parses to false. That turns off even flags whose default is true, like
     * knoll.includeOneSignal.
     */
    private static boolean flag(String name, boolean defaultValue) {
        return Boolean.parseBoolean(setting(name, String.valueOf(defaultValue)));
    }

    /** 后端地址（knoll.baseUrl），默认是本机的后端替身 */
    public static String getBaseUrl() {
        String url = setting("knoll.baseUrl", "http://localhost:8787");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static String getPlatform() {
        return "android";
    }

    /** knoll.attributionType: ADJUST_ONLY / APPSFLYER_ONLY / DUAL */
    public static int getAttributionType() {
        // valueOf needs an exact, case-sensitive constant name. A value such as "dual" throws
        // IllegalArgumentException into every caller. Callers compare the returned ordinal:
        // ADJUST_ONLY is 0, APPSFLYER_ONLY is 1 and DUAL is 2, so reordering the enum changes what
        // they receive.
        return SdkInitMode.valueOf(setting("knoll.attributionType", SdkInitMode.ADJUST_ONLY.name())).ordinal();
    }

    public static String getAdjustToken() {
        return setting("knoll.adjustToken", "knolladjusttoken");
    }

    public static String getAppsFlyerToken() {
        return setting("knoll.appsFlyerToken", "knollappsflyerdevkey");
    }

    public static boolean isIncludeAdMob() {
        return flag("knoll.includeAdMob", false);
    }

    public static boolean isIncludeMax() {
        return flag("knoll.includeMax", false);
    }

    public static String getAdmobInterstitialAdId() {
        return setting("knoll.admobInterstitialAdId", "");
    }

    public static String getAdmobRewardAdId() {
        return setting("knoll.admobRewardAdId", "");
    }

    public static String getMaxSdkKey() {
        return setting("knoll.maxSdkKey", "");
    }

    public static String getMaxInterstitialAdId() {
        return setting("knoll.maxInterstitialAdId", "");
    }

    public static String getMaxRewardAdId() {
        return setting("knoll.maxRewardAdId", "");
    }

    public static boolean isIncludeOneSignal() {
        return flag("knoll.includeOneSignal", true);
    }

    public static String getOneSignalAppId() {
        return setting("knoll.oneSignalAppId", "knoll-onesignal-app-id");
    }

    public static boolean isOneSignalForwardClickToNative() {
        return flag("knoll.oneSignalForwardClickToNative", false);
    }

    /** Facebook app id，取自字符串资源 facebook_id */
    public static String getFacebookId() {
        return resourceString(com.lanmezo.play.R.string.facebook_id);
    }

    /** Facebook client token，取自字符串资源 facebook_token */
    public static String getFacebookClientToken() {
        return resourceString(com.lanmezo.play.R.string.facebook_token);
    }

    /**
     * Returns an empty string both while GlobalApplication has not stored its Context yet and when
     * the lookup throws. Callers cannot tell those cases apart from a resource that is really
     * empty.
     */
    private static String resourceString(int id) {
        Context context = GlobalApplication.getContext();
        if (context == null) {
            return "";
        }
        try {
            return context.getString(id);
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isDebugMode() {
        return flag("knoll.debug", false);
    }

    public static boolean isOpenLog() {
        return flag("knoll.openLog", true);
    }

    /** 默认方向，取值同 Configuration.ORIENTATION_*（AppUtil.setScreenOrientation 的入参） */
    public static int getDefaultScreenOrientation() {
        // This value and isDefaultFullScreen are fixed in code and are not read from any property.
        return Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isDefaultFullScreen() {
        return true;
    }
}
