/*
 * Sends the app's HTTP calls through one shared OkHttpClient with 15-second timeouts. The log
 * methods stamp each analytics event with the shared session id, most with the milliseconds since
 * session start, and sendLog wraps it in a LogReport with package name, version and platform, then
 * posts it asynchronously to the log endpoint. getPackageData queues work on a single background
 * thread that looks up the advertising id and posts a PackageDataReport whose reply
 * PackageDataCallback handles, while postVerify posts a VerifyReport synchronously and parses the
 * reply.
 */
package com.elvavo.knoll.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.elvavo.knoll.Config;
import com.elvavo.knoll.GlobalApplication;
import com.elvavo.knoll.bean.ApiResponse;
import com.elvavo.knoll.bean.LogReport;
import com.elvavo.knoll.bean.PackageDataReport;
import com.elvavo.knoll.bean.VerifyReport;
import com.elvavo.knoll.internal.ExceptionLogger;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * <p>
 * okhttp 请求
 *
 */
public class OkhttpUtil {

    // 事件名称常量
    public static final String EVENT_APP_START = "event_app_start";
    /**
     * Each event name is sent as the action field of a LogReport.
     */
    public static final String EVENT_AF_ATTRIBUTION_SUCCESS = "event_af_attribution_success";
    public static final String EVENT_AF_ATTRIBUTION_FAILED = "event_af_attribution_failed";
    public static final String EVENT_ADJUST_GET_ID_SUCCESS = "event_adjust_get_id_success";
    public static final String EVENT_ATTRIBUTION_FLOW_END = "event_attribution_flow_end";
    public static final String EVENT_AF_START_FAILED = "event_af_start_failed";
    public static final String EVENT_SEND_NOTIFICATION = "event_send_notification";
    public static final String EVENT_CLICK_NOTIFICATION = "event_click_notification";

    // 会话管理字段
    private static String sessionId = null;
    /**
     * Zero marks a session not yet started; getStartTime and getSessionId start one lazily on
     * first use.
     */
    private static long sessionStartTime = 0;

    private static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient httpClient;
    /**
     * One worker thread runs package-data jobs one after another in submit order, keeping the
     * advertising-id lookup and request building off the caller's thread.
     */
    private static final ExecutorService packageDataExecutor = Executors.newSingleThreadExecutor(
            r -> new Thread(r, "package-data-worker"));

    static {
        // The same 15-second limit applies to connecting, reading and writing, for both enqueued
        // and synchronous calls.
        int timeout = 15;
        httpClient = new OkHttpClient().newBuilder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS)
                .build();
    }

    /**
     * 构建channel配置请求
     */
    public static void getPackageData(String appName, String version, String adid, String afid) {
        // Returns at once; the lookup and request run later on the package-data thread, and the
        // reply arrives in PackageDataCallback.
        packageDataExecutor.execute(() -> requestPackageData(appName, version, adid, afid));
    }

    /** 
     * 获取当前会话 ID
     */
    public static String getSessionId() {
        // The first call starts the session, so the first event sent also fixes the start time
        // that later cost_time and total_time values count from.
        if (sessionId == null) {
            initSession();
        }
        return sessionId;
    }

    /**
     * 获取当前会话开始时间
     */
    public static long getStartTime() {
        if (sessionStartTime == 0) {
            initSession();
        }
        return sessionStartTime;
    }

    /**
     * 初始化会话
     * 使用时间戳作为会话 ID，记录会话开始时间
     */
    public static void initSession() {
        // Calling this again replaces both id and start time, so later elapsed values count from
        // the new start; the id comes from a separate clock read, so the two can differ by a
        // millisecond.
        sessionId = String.valueOf(System.currentTimeMillis());
        sessionStartTime = System.currentTimeMillis();
        LogUtil.d("" + sessionId + "" + sessionStartTime);
    }

    /**
     * 记录 Adjust 获取到adid事件
     * 遵循 domain_action 命名规范：event_adjust_get_id_success
     * @param adid Adjust 广告 ID
     */
    public static void logAdjustGetIdSuccess(String adid) {
        try {
            // Elapsed time since session start: a start of 1000 ms and a current time of 3500 ms
            // give cost_time 2500.
            long costTime = System.currentTimeMillis() - getStartTime();

            JSONObject param = new JSONObject();
            param.put("session_id", getSessionId());
            param.put("cost_time", costTime);
            // A null id goes into param as an empty string, while sendLog gets the raw value and
            // reports a null or empty one as unknown.
            param.put("adid", adid != null ? adid : "");

            sendLog(adid, EVENT_ADJUST_GET_ID_SUCCESS, param);
        } catch (Exception e) {
            ExceptionLogger.log(e, new StringBuilder("logAdjustGetIdSuccess error: "));
        }
    }

    /**
     * 记录 AppsFlyer 归因失败事件
     * 遵循 domain_action 命名规范：event_af_attribution_failed
     * 注意：只传递 afid，不传递 adid
     * @param afid AppsFlyer ID
     */
    public static void logAfAttributionFailed(String afid) {
        try {
            long costTime = System.currentTimeMillis() - getStartTime();

            JSONObject param = new JSONObject();
            param.put("session_id", getSessionId());
            param.put("cost_time", costTime);
            param.put("afid", afid != null ? afid : "");

            // 不传递 adid，使用空字符串
            sendLog("", EVENT_AF_ATTRIBUTION_FAILED, param);
        } catch (Exception e) {
            ExceptionLogger.log(e, new StringBuilder("logAfAttributionFailed error: "));
        }
    }

    /**
     * 记录 AppsFlyer 归因成功事件
     * 遵循 domain_action 命名规范：event_af_attribution_success
     * 注意：只传递 afid，不传递 adid
     * @param afid AppsFlyer ID
     */
    public static void logAfAttributionSuccess(String afid) {
        try {
            long costTime = System.currentTimeMillis() - getStartTime();

            JSONObject param = new JSONObject();
            param.put("session_id", getSessionId());
            param.put("cost_time", costTime);
            param.put("afid", afid != null ? afid : "");

            // Here the AppsFlyer id fills the report's adId field, unlike the failure event, which
            // sends an empty one that becomes unknown.
            sendLog(afid, EVENT_AF_ATTRIBUTION_SUCCESS, param);
        } catch (Exception e) {
            ExceptionLogger.log(e, new StringBuilder("logAfAttributionSuccess error: "));
        }
    }

    /**
     * 记录 AF SDK 启动失败事件
     * 遵循 domain_action 命名规范：event_af_start_failed
     * 注意：只传递 afid，不传递 adid
     * @param afid AppsFlyer ID
     * @param errorCode 错误代码
     * @param errorDesc 错误描述
     */
    public static void logAfStartFailed(String afid, int errorCode, String errorDesc) {
        try {
            long totalTime = System.currentTimeMillis() - getStartTime();

            JSONObject param = new JSONObject();
            param.put("session_id", getSessionId());
            param.put("total_time", totalTime);
            param.put("afid", afid != null ? afid : "");
            param.put("error_code", errorCode);
            // errorDesc is put as given; org.json's put removes the key when the value is null.
            param.put("error_desc", errorDesc);

            sendLog(afid, EVENT_AF_START_FAILED, param);
        } catch (Exception e) {
            ExceptionLogger.log(e, new StringBuilder("logAfStartFailed error: "));
        }
    }

    /**
     * 记录应用启动事件
     * 遵循 domain_action 命名规范：event_app_start
     *
     * @param attributionType 归因类型
     * @param isAdjustSdkEnabled Adjust SDK 是否开启
     * @param isAfSdkEnabled Af是否开启
     */
    public static void logAppStart(String adid, int attributionType, int isAdjustSdkEnabled, int isAfSdkEnabled) {
        try {
            JSONObject param = new JSONObject();
            param.put("session_id", getSessionId());
            // App start carries no elapsed time, and the SDK flags are sent as ints rather than
            // booleans.
            param.put("attribution_type", attributionType);
            param.put("adjust_sdk_enabled", isAdjustSdkEnabled);
            param.put("af_sdk_enabled", isAfSdkEnabled);

            sendLog(adid, EVENT_APP_START, param);
        } catch (Exception e) {
            ExceptionLogger.log(e, new StringBuilder("logAppStart error: "));
        }
    }

    /**
     * 记录归因流程结束事件
     * 遵循 domain_action 命名规范：event_attribution_flow_end
     * @param adid Adjust 广告 ID（可为空）
     * @param afid AppsFlyer ID
     */
    public static void logAttributionFlowEnd(String adid, String afid) {
        try {
            long totalTime = System.currentTimeMillis() - getStartTime();

            JSONObject param = new JSONObject();
            param.put("session_id", getSessionId());
            param.put("total_time", totalTime);
            param.put("afid", afid != null ? afid : "");
            param.put("adid", adid != null ? adid : "");

            // Both ids go in param, while the AppsFlyer id fills the report's adId field.
            sendLog(afid, EVENT_ATTRIBUTION_FLOW_END, param);
        } catch (Exception e) {
            ExceptionLogger.log(e, new StringBuilder("logAttributionFlowEnd error: "));
        }
    }

    public static void sendLog(String adId, String action, JSONObject param) {
        try {
            // Without an application context, appName and version are sent empty instead of
            // failing.
            Context appContext = GlobalApplication.getContext();
            String appName = appContext != null ? appContext.getPackageName() : "";
            String version = appContext != null ? AppUtil.getAppVersion(appContext) : "";
            // A null param is sent as the text of an empty JSON object.
            sendLog(adId, appName, version, action, param != null ? param.toString() : "{}");
        } catch (Exception e) {
            ExceptionLogger.log(e, new StringBuilder("sendLog error: "));
        }
    }

    public static void sendLog(String adId, String appName, String version, String action, String param) {
        LogReport log = new LogReport();
        // TextUtils.isEmpty treats null and empty alike, so both become unknown; the other fields
        // fall back to empty strings.
        log.setAdId(TextUtils.isEmpty(adId) ? "unknown" : adId);
        log.setAppName(appName != null ? appName : "");
        log.setVersion(version != null ? version : "");
        log.setAction(action != null ? action : "");
        log.setParam(param != null ? param : "");
        log.setPlatform(Config.getPlatform());
        String json = new Gson().toJson(log);
        String url = Config.getBaseUrl() + Config.API_LOG_ACTION_PATH;
        RequestBody body = RequestBody.create(json, jsonMediaType);

        LogUtil.d("send log url:" + url + " jsonBody:" + json);

        Request request = new Request.Builder().url(url).post(body).addHeader("Accept", "application/json").build();
        // enqueue returns at once and LogCallback only logs the outcome; no retry is made here.
        httpClient.newCall(request).enqueue(new LogCallback());
    }

    /**
     * 归因验证请求（同步调用，由 VerifyPollingHelper 在后台线程轮询）。
     * HTTP 失败或响应体为空时返回 null。
     */
    public static ApiResponse postVerify(String url, VerifyReport report) throws IOException {
        // Blocks the calling thread until a reply or a timeout, so it must not run on the Android
        // main thread; network errors surface as IOException.
        String json = new Gson().toJson(report);
        LogUtil.d("verify url:" + url + " jsonBody:" + json);
        Request request = new Request.Builder().url(url).post(RequestBody.create(json, jsonMediaType)).addHeader("Accept", "application/json").build();
        // try-with-resources closes the response on every path, including the early null return.
        try (Response response = httpClient.newCall(request).execute()) {
            String responseBody = response.body() != null ? response.body().string() : "";
            LogUtil.d("verify response [HTTP " + response.code() + "]: " + responseBody);
            // A non-2xx status or an empty body gives null; a 2xx body that Gson cannot parse as
            // ApiResponse lets Gson's unchecked exception reach the caller.
            if (!response.isSuccessful() || TextUtils.isEmpty(responseBody)) {
                return null;
            }
            return new Gson().fromJson(responseBody, ApiResponse.class);
        }
    }

    private static void requestPackageData(String appName, String version, String adid, String afid) {
        String googleAdId = "";
        // Any failure in the advertising-id lookup leaves the id empty, and the report is still
        // sent.
        try {
            Context context = GlobalApplication.getContext();
            googleAdId = AppUtil.getStableAdvertisingId(context);
        } catch (Exception e) {
            ExceptionLogger.log(e, new StringBuilder("getPackageData advertising ID error: "));
            googleAdId = "";
        }

        // Only runtime exceptions from building or enqueueing the request are caught here; network
        // outcomes arrive later in PackageDataCallback.
        try {
            postPackageData(appName, version, adid, afid, googleAdId);
        } catch (RuntimeException e) {
            LogUtil.e("getPackageData build request error: " + e.getMessage());
        }
    }


    private static void postPackageData(String appName, String version, String adid, String afid, String googleAdId) {
        PackageDataReport packageData = new PackageDataReport();
        packageData.setAppName(appName);
        packageData.setPlatform(Config.getPlatform());
        packageData.setVersion(version);
        // Values are set as passed; Gson by default leaves null fields out of the JSON.
        packageData.setAdId(adid);
        packageData.setAppsflyerId(afid);
        packageData.setAdvertisingId(googleAdId);
        String json = new Gson().toJson(packageData);
        String url = Config.getBaseUrl() + Config.API_GET_PACKAGE_DATA;
        RequestBody body = RequestBody.create(json, jsonMediaType);
        
        // 打印 getPackageData 的参数
        LogUtil.d("getPackageData config:" + url + " jsonBody:" + json);

        Request request = new Request.Builder().url(url).post(body).addHeader("Accept", "application/json").build();
        httpClient.newCall(request).enqueue(new PackageDataCallback());
    }


}
