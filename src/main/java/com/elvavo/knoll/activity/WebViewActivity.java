/*
 * Hosts one WebView that loads a game entry URL, built either from a launch token or from
 * attribution JSON, and links native features to the page. onCreate configures the WebView and
 * calls handleIntent to record notification data. It then picks the token branch or the
 * attribution branch and passes a URL template to loadEntryUrl, which fills the placeholders on a
 * background thread and loads the result on the UI thread. Static fields such as webView,
 * instance, the ad IDs and gameTitle are shared with other classes, so the activity created most
 * recently owns them until its onDestroy clears them. onActivityResult routes returns from
 * OtherActivity, MachineActivity, the WebView file chooser and the native image picker; the picker
 * path decodes, rotates, recompresses and caches the image, then sends JSON to the page through
 * WebViewJsInvoker.
 */
package com.elvavo.knoll.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.google.gson.Gson;
import com.elvavo.knoll.Config;
import com.elvavo.knoll.GlobalApplication;
import com.elvavo.knoll.R;
import com.elvavo.knoll.bean.AdjustInfo;
import com.elvavo.knoll.bean.NotifyBean;
import com.elvavo.knoll.internal.BridgeEvent;
import com.elvavo.knoll.internal.SystemLanguage;
import com.elvavo.knoll.internal.WebViewJsInvoker;
import com.elvavo.knoll.internal.ActivityResolver;
import com.elvavo.knoll.internal.H5WebChromeClient;
import com.elvavo.knoll.internal.SdkWebViewClient;
import com.elvavo.knoll.notification.OneSignalManager;
import com.elvavo.knoll.utils.AppUtil;
import com.elvavo.knoll.utils.LogUtil;
import com.elvavo.knoll.utils.OkhttpUtil;
import com.elvavo.knoll.utils.PermissionHelper;
import com.elvavo.knoll.utils.SpUtil;
import com.elvavo.knoll.utils.WebViewPermissions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewActivity extends AppCompatActivity {
    /**
     * Created in onCreate and set to null in onDestroy after cleanup; ensureLegacyWriteStorage and
     * requestLegacyWriteStorage treat null as an invalid activity and deny.
     */
    private WebViewPermissions permissionHelper;
    /**
     * The same instance is given to SdkWebViewClient; onResume reads its registered flag and
     * languageTag to decide whether to report a language change.
     */
    private SystemLanguage systemLanguage;
    public static final String EXTRA_ADJUST_INFO = "EXTRA_ADJUST_INFO";
    /** 入口模式 */
    public static final String EXTRA_ENTRY_MODE = "EXTRA_ENTRY_MODE";
    /** 入口模式：仅带 token */
    public static final String EXTRA_MODE_TOKEN = "token";
    /** 入口模式：带 attribution */
    public static final String EXTRA_MODE_ATTRIBUTION = "attribution";
    /** 入口 token，用于替换 entry URL 中的 {token} */
    public static final String EXTRA_B_TOKEN = "EXTRA_B_TOKEN";
    /**
     * Static so getWebView can expose it; onDestroy sets it to null, so every caller, including
     * delayed and background work here, must check for null before use.
     */
    static WebView webView;
    public static String gameTitle;
    /**
     * Assigned in onCreate; onDestroy clears it only if it still points to this activity, so a
     * newer instance is not wiped out by an older one being destroyed.
     */
    private static WebViewActivity instance;
    /**
     * These three are written by handleIntent and read by loadEntryUrl to decide whether the
     * notification deep link goes into the first URL.
     */
    private NotifyBean pendingNotify = null;
    private boolean fromNotify = false;
    private boolean launchedFromNewIntent = false;
    public static String version,packageName;
    /**
     * null means the answer is unknown or a probe is still running; WebViewJsInvoker.isImplemented
     * fills it in asynchronously, and volatile makes that write visible to other threads.
     */
    volatile Boolean hardwareBackSupported;
    /**
     * Set through markHardwareBackConsumed; while it is true, goBack does nothing.
     */
    volatile boolean hardwareBackConsumed;
    public static String adId, appsFlyerAdId,adjustAdId;
    /**
     * Consumed by onResume, which clears it and reports the flow as finished with hasPaid true.
     */
    private volatile boolean awaitingExternalBrowserReturn;
    private static final int REQ_OTHER_ACTIVITY = OtherActivity.REQUEST_CODE;
    private static final int REQ_MACHINE_ACTIVITY = MachineActivity.REQUEST_CODE;
    /**
     * Used for the WebChromeClient file chooser, whose answer goes to filePathCallback;
     * REQ_PICK_IMAGE_DOCUMENTS is used for the native pick bridge.
     */
    static final int REQ_PICK_IMAGE = 10001;
    private static final int REQ_PICK_IMAGE_DOCUMENTS = 10002;
    /**
     * Only one native pick can be pending; a newer doPickImage call overwrites the id, and
     * handlePickImageResult reads it and then clears it.
     */
    private String pickRequestId;

    public static WebView getWebView() {
        return webView;
    }
    public static Activity getContext(){
        return instance;
    }
    private final WebViewActivityBackCallback backPressedCallback = new WebViewActivityBackCallback(this);
    /**
     * A WebView file chooser callback must receive exactly one value, so onActivityResult passes
     * the Uri array (or null on cancel) and then sets this field to null.
     */
    ValueCallback filePathCallback;
    /**
     * 标记正在等待从外部浏览器返回
     */
    public static void markAwaitingExternalBrowserReturn() {
        // The static is copied to a local first so that an onDestroy clearing it between the check
        // and the write cannot cause a NullPointerException.
        WebViewActivity activity = instance;
        if (activity != null) {
            activity.awaitingExternalBrowserReturn = true;
        }
    }
    /**
     * H5 已处理物理返回时标记，原生不再执行 goBack
     */
    public static void markHardwareBackConsumed() {
        WebViewActivity activity = instance;
        if (activity != null) {
            activity.hardwareBackConsumed = true;
        }
    }
    /**
     * 页面加载完成后重新探测网页的物理返回能力。
     */
    public static void probeHardwareBackSupportOnPageFinished() {
        WebViewActivity activity = instance;
        if (activity != null) {
            activity.queryHardwareBackSupport();
        }
    }

    private void queryHardwareBackSupport() {
        // Reset to unknown before the asynchronous probe, so the answer from the previous page is
        // not used while the new one is pending.
        hardwareBackSupported = null;
        WebViewJsInvoker.isImplemented((ValueCallback<Boolean>) supported -> this.hardwareBackSupported = supported);
    }

    /**
     * 通知游戏结束会话
     * @param hasPaid 是否支付
     */
    public static void notifyRouteFlowFinished(boolean hasPaid) {
        // The quotes make the page receive the JSON string "true" or "false" rather than a
        // boolean.
        String stateJson = hasPaid ? "\"true\"" : "\"false\"";
        WebViewJsInvoker.invoke(BridgeEvent.PAY_FLOW_FINISHED, stateJson);
    }

    private static final String KEY_RELOAD="KEY_RELOAD";

    /**
     * Dispatches on the request code: OtherActivity reports the flow result and may reload or
     * check WebGL, MachineActivity may only reload, and the two pick codes deliver images.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 处理从外部Activity返回的结果
        if (requestCode == REQ_OTHER_ACTIVITY) {
            // Any result other than RESULT_OK, including a cancel, is reported as not paid.
            boolean isHasPaid = resultCode == Activity.RESULT_OK;
            notifyRouteFlowFinished(isHasPaid);
            if (resultCode == RESULT_OK) {
                // Read before the flag is cleared, so the check further down still knows that a
                // reload happened on this return.
                boolean reloadPending = getSharedPreferences("SP_DATA", MODE_PRIVATE).getBoolean(KEY_RELOAD, false);
                LogUtil.d("回到游戏页");
                if (getSharedPreferences("SP_DATA", MODE_PRIVATE).getBoolean(KEY_RELOAD, false)) {
                    LogUtil.d("重新加载游戏");
                    if (webView != null) {
                        webView.reload();
                    }
                    SpUtil.putBoolean(GlobalApplication.getContext(), KEY_RELOAD, false);
                }
                // After a reload, or once the activity or WebView is gone, the WebGL check is
                // skipped.
                if (reloadPending ||
                        isFinishing() ||
                        isDestroyed() ||
                        webView == null) {
                    return;
                }
                // Starts at attempt 0; scheduleGlContextCheck makes at most three attempts, each
                // after a 300 ms delay.
                scheduleGlContextCheck(0);
            }
        } else if (requestCode == REQ_MACHINE_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                LogUtil.d("回到游戏页");
                if (getSharedPreferences("SP_DATA", MODE_PRIVATE).getBoolean(KEY_RELOAD, false)) {
                    LogUtil.d("重新加载游戏");
                    if (webView != null) {
                        webView.reload();
                    }
                    SpUtil.putBoolean(GlobalApplication.getContext(), KEY_RELOAD, false);
                }
            }
        } else if (requestCode == REQ_PICK_IMAGE) {
            if (filePathCallback != null) {
                Uri[] results = null;
                if (resultCode == RESULT_OK && data != null) {
                    // A single selection arrives in getData and a multiple selection in ClipData;
                    // a cancel or an empty result leaves results null, which the WebView takes as
                    // a cancelled chooser.
                    Uri single = data.getData();
                    if (single != null) {
                        results = new Uri[]{single};
                    } else if (data.getClipData() != null) {
                        int count = data.getClipData().getItemCount();
                        results = new Uri[count];
                        for (int i = 0; i < count; i++) {
                            results[i] = data.getClipData().getItemAt(i).getUri();
                        }
                    }
                }
                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
            }
        } else if (requestCode == REQ_PICK_IMAGE_DOCUMENTS) {
            // The native pick bridge; see handlePickImageResult.
            handlePickImageResult(resultCode, data);
        }
    }
    @Override
    protected void onRestoreInstanceState(@Nullable Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the back-forward history that onSaveInstanceState stored through
        // webView.saveState.
        webView.restoreState(savedInstanceState);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Set on every resume; onDestroy clears it only if it still refers to this activity.
        ActivityResolver.currentActivity = this;
        OneSignalManager.syncPushStateOnForeground();
        SystemLanguage systemLangHelper = systemLanguage;
        WebView wv = webView;
        // Only acts once the language helper reports it is registered.
        if (systemLangHelper != null && wv != null && systemLangHelper.registered) {
            String tag = SystemLanguage.currentLanguageTag();
            // The script is injected again on every resume, but the change event is sent only when
            // the tag differs from the stored one, for example a stored "en-US" against a current
            // "de-DE".
            SystemLanguage.injectLanguageScript(wv, "set systemLanguageTag");
            if (!tag.equals(systemLangHelper.languageTag)) {
                systemLangHelper.deliverLanguageChange(tag);
            }
        }
        // 从外部浏览器返回后，通知 H5 流程结束
        if (awaitingExternalBrowserReturn) {
            // Cleared before reporting, so a later resume does not send the event a second time.
            awaitingExternalBrowserReturn = false;
            notifyRouteFlowFinished(true);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        webView.saveState(outState);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (webView != null) {
            // onConfigurationChanged runs only for changes the activity handles itself, so the
            // WebView is not recreated and is simply asked to lay out again.
            webView.requestLayout();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        // Set early so that static helpers called during setup, and handleIntent, can find this
        // activity.
        instance = this;
        permissionHelper = new WebViewPermissions(this);
        if (Config.isDefaultFullScreen()) {
            AppUtil.setFullScreen(this);
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        AppUtil.setScreenOrientation(this, Config.getDefaultScreenOrientation());
        getOnBackPressedDispatcher().addCallback(backPressedCallback);
        // These statics feed the {packageName} placeholder and every sendLog call.
        packageName = getPackageName();
        version= AppUtil.getAppVersion(this);
        webView = findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setBlockNetworkImage(false);
        // Lets an https page load http sub-resources.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setSupportZoom(false);

        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setAllowFileAccess(true);
        settings.setDatabaseEnabled(true);
        settings.setDisplayZoomControls(false);
        settings.setDefaultTextEncodingName("utf-8");
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Media needs a user gesture before it plays, and script may not open windows by itself.
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);

        systemLanguage = new SystemLanguage();
        webView.setWebViewClient(new SdkWebViewClient(systemLanguage));
        webView.setWebChromeClient(new H5WebChromeClient(new WebViewActivityChromeHost(this)));
        // Remote debugging of page content is on only when Config reports debug mode.
        WebView.setWebContentsDebuggingEnabled(Config.isDebugMode());
        // Must run before the URL is built, because loadEntryUrl reads the pendingNotify and
        // fromNotify values that it sets.
        handleIntent(false);
        // 新入口：持 token 拼出 entry URL 后加载
        if (EXTRA_MODE_TOKEN.equals(getIntent().getStringExtra(EXTRA_ENTRY_MODE))) {
            String enterBoyToken = getIntent().getStringExtra(EXTRA_B_TOKEN);
            LogUtil.d("enterBoy token received: " + enterBoyToken);
            // With no token the WebView stays blank and nothing is loaded.
            if (TextUtils.isEmpty(enterBoyToken)) {
                LogUtil.e("enterBoy token empty, cannot init WebView");
                return;
            }
            // The entry URL comes from the cached attribution first and from the package config
            // cache (KEY_ENTRY_URL) second; the ad IDs, gameTitle and the create log are set only
            // if the cached JSON parses and has an attribution.
            String entryUrlFromAdjust = "";
            String adjustInfoJson = SpUtil.getString(this, SpUtil.ADJUST_INFO_KEY);
            if (!TextUtils.isEmpty(adjustInfoJson)) {
                try {
                    AdjustInfo adjustInfo = new Gson().fromJson(adjustInfoJson, AdjustInfo.class);
                    if (adjustInfo != null && adjustInfo.getAttribution() != null) {
                        entryUrlFromAdjust = adjustInfo.getAttribution().getEntryUrl();
                        if (!TextUtils.isEmpty(entryUrlFromAdjust)) {
                            LogUtil.d("enterBoy use entry URL from cached adjustInfo");
                        }
                        adId = adjustInfo.getAttribution().getAdId();
                        adjustAdId = adjustInfo.getRawAdId();
                        appsFlyerAdId = adjustInfo.getRawAfId();
                        gameTitle = adjustInfo.getAttribution().getGameTitle();
                        OkhttpUtil.sendLog(adId, packageName, version, Config.LOG_ACTION.WV_ON_CREATE, "");
                    }
                } catch (Exception e) {
                    // A parse failure is only logged, and the method falls back to the package
                    // config cache.
                    LogUtil.e("enterBoy parse cached adjustInfo for entry URL failed", e);
                }
            }
            String entryUrl = TextUtils.isEmpty(entryUrlFromAdjust) ? SpUtil.getString(this, SpUtil.KEY_ENTRY_URL) : entryUrlFromAdjust;
            if (!TextUtils.isEmpty(entryUrl) && TextUtils.isEmpty(entryUrlFromAdjust)) {
                LogUtil.d("enterBoy use entry URL from package config cache");
            }
            String normalizedEntryUrl = "";
            if (!TextUtils.isEmpty(entryUrl)) {
                normalizedEntryUrl = entryUrl.trim();
                if (!normalizedEntryUrl.startsWith("http://")
                        && !normalizedEntryUrl.startsWith("https://")) {
                    try {
                        normalizedEntryUrl = AppUtil.decodeToString(normalizedEntryUrl);
                        if (TextUtils.isEmpty(normalizedEntryUrl)) {
                            normalizedEntryUrl = "";
                        }
                    } catch (Exception e) {
                        LogUtil.e("解码 entry URL 失败", e);
                        normalizedEntryUrl = "";
                    }
                }
            }
            String tokenEntryUrl = "";
            if (TextUtils.isEmpty(normalizedEntryUrl)) {
                LogUtil.e("enterBoy original entry URL empty");
            } else {
                LogUtil.d("enterBoy original entry URL: " + normalizedEntryUrl);
                // 去掉 adjust 相关参数，改用 token 占位
                tokenEntryUrl = removeQueryParam(normalizedEntryUrl, "adjustInfo");
                tokenEntryUrl = removeQueryParam(tokenEntryUrl, "adjustData");
                tokenEntryUrl = removeQueryParam(tokenEntryUrl, "token");
                tokenEntryUrl = appendQueryParam(tokenEntryUrl, "token", "{token}");
            }
            if (TextUtils.isEmpty(tokenEntryUrl)) {
                LogUtil.e("enterBoy token entry URL empty, cannot init WebView");
                return;
            }
            LogUtil.d("enterBoy token entry URL: " + tokenEntryUrl);
            // The token is passed in the adjustJson slot, so loadEntryUrl fills {token}, and any
            // {adjustData} or {adjustInfo}, with the URL-encoded token.
            loadEntryUrl(tokenEntryUrl, enterBoyToken, "wv-initData-token");
            // Returning here keeps the attribution path below from also running.
            return;
        }

        // 老路径：走 attribution，读取 adjustInfo 渲染入口 URL
        String adjustInfoJson = getIntent().getStringExtra(EXTRA_ADJUST_INFO);
        if (TextUtils.isEmpty(adjustInfoJson)) {
            adjustInfoJson = SpUtil.getString(this, SpUtil.ADJUST_INFO_KEY);
        }
        LogUtil.d("接收参数 adjustInfo: " + adjustInfoJson);

        if (TextUtils.isEmpty(adjustInfoJson)) {
            LogUtil.e("adjustInfo 为空，无法初始化 WebView");
            return;
        }

        AdjustInfo adjustInfo;
        // A Gson failure, or JSON without an attribution, ends onCreate with nothing loaded.
        try {
            adjustInfo = new Gson().fromJson(adjustInfoJson, AdjustInfo.class);
        } catch (Exception e) {
            LogUtil.e("解析 adjustInfo 失败", e);
            return;
        }
        if (adjustInfo == null || adjustInfo.getAttribution() == null) {
            LogUtil.e("adjustInfo 或 attribution 为空，无法初始化 WebView");
            return;
        }
        adId = adjustInfo.getAttribution().getAdId();
        adjustAdId = adjustInfo.getRawAdId();
        appsFlyerAdId = adjustInfo.getRawAfId();
        gameTitle = adjustInfo.getAttribution().getGameTitle();
        OkhttpUtil.sendLog(adId, packageName, version, Config.LOG_ACTION.WV_ON_CREATE, "");
        String entryUrl = adjustInfo.getAttribution().getEntryUrl();
        if (!TextUtils.isEmpty(entryUrl)) {
            // Here the entry URL always goes through decodeToString, whereas the token branch
            // decodes only values without an http(s) prefix.
            entryUrl = AppUtil.decodeToString(entryUrl);
            LogUtil.d(" -------- entryUrl: " + entryUrl);
            // The whole attribution JSON is what fills the placeholders on this path.
            loadEntryUrl(entryUrl, adjustInfoJson, "wv-initData");
        }
    }

    /**
     * 统一的 URL 拼接：替换 packageName/androidId/facebookId/deviceInfo/adjustData 等变量后加载。
     * 供 enterBoy 的 token 分支和老的 attribution 分支共用。
     */
    @SuppressLint("HardwareIds")
    private void loadEntryUrl(String rawUrl, String adjustJson, String threadName) {
        // Captured on the UI thread before the thread starts, because onNewIntent can change these
        // fields; the deep link is added only on a cold notification launch.
        final boolean fromNotification = !launchedFromNewIntent && pendingNotify != null && fromNotify;
        final String deepLink = fromNotification ? pendingNotify.getDeepLink() : "";
        // Device lookups and encoding run off the UI thread, and the final loadUrl is posted back
        // to the UI thread.
        new Thread(() -> {
            try {
                String deviceInfo = AppUtil.getDeviceInfo(WebViewActivity.this);
                String encodedDeviceInfo = URLEncoder.encode(deviceInfo, "UTF-8");
                String encodedAdjustJson = URLEncoder.encode(adjustJson, "UTF-8");
                String androidId = AppUtil.getAndroidId(this.getApplicationContext());
                LogUtil.d("adjustInfo: " + adjustJson);
                LogUtil.d("deviceInfo: " + deviceInfo);
                // String.replace swaps every occurrence and leaves absent placeholders alone;
                // {idfv} always becomes empty. A null replacement value makes replace throw, which
                // the catch below logs, and then no page is loaded.
                String url = rawUrl.replace("{packageName}", packageName)
                        .replace("{androidId}", androidId)
                        .replace("{idfv}", "")
                        .replace("{facebookId}", Config.getFacebookId())
                        .replace("{appType}", "webview")
                        .replace("{adjustData}", encodedAdjustJson)
                        .replace("{adjustInfo}", encodedAdjustJson)
                        .replace("{token}", encodedAdjustJson)
                        .replace("{deviceInfo}", encodedDeviceInfo);
                if (fromNotification && !TextUtils.isEmpty(deepLink)) {
                    LogUtil.d("init first，add deepLink");
                    // The deep link is encoded with Uri.encode because appendQueryParam adds its
                    // value unchanged.
                    url = appendQueryParam(url, "UserClickPush", Uri.encode(deepLink));
                }
                final String finalUrl = url;
                runOnUiThread(() -> {
                    // The activity may have finished, or the static WebView may have been cleared,
                    // while the background work ran.
                    if (!isFinishing() && !isDestroyed() && webView != null) {
                        LogUtil.d(" -------- entryUrl with params: " + finalUrl);
                        webView.loadUrl(finalUrl);
                    }
                });
            } catch (Exception e) {
                LogUtil.e("拼接或加载 WebView URL 失败", e);
            }
        }, threadName).start();
    }
    /**
     * 从 url 中移除指定名称的 query 参数，保留 fragment。
     */
    private static String removeQueryParam(String url, String paramName) {
        // Splits off the fragment first so it is kept unchanged, then drops every segment whose
        // raw name equals paramName (case-sensitive, no decoding) along with empty segments.
        // "x?token=1#f" becomes "x#f", and "x?a=1&&token=2&b" becomes "x?a=1&b".
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(paramName)) {
            return url;
        }
        String fragment = "";
        int hashIndex = url.indexOf('#');
        if (hashIndex >= 0) {
            fragment = url.substring(hashIndex);
            url = url.substring(0, hashIndex);
        }
        int queryIndex = url.indexOf('?');
        if (queryIndex < 0) {
            return url + fragment;
        }
        String base = url.substring(0, queryIndex);
        String query = url.substring(queryIndex + 1);
        StringBuilder sb = new StringBuilder();
        for (String segment : query.split("&")) {
            if (TextUtils.isEmpty(segment)) {
                continue;
            }
            int eqIdx = segment.indexOf('=');
            String name = eqIdx >= 0 ? segment.substring(0, eqIdx) : segment;
            if (paramName.equals(name)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(segment);
        }
        if (sb.length() == 0) {
            return base + fragment;
        }
        return base + "?" + sb + fragment;
    }
    /**
     * 向 url 追加一个 query 参数，保留原有 query 与 fragment，
     * 并避免出现 '??' 或 '&&'。
     */
    private static String appendQueryParam(String url, String name, String value) {
        String fragment = "";
        int hashIndex = url.indexOf('#');
        if (hashIndex >= 0) {
            fragment = url.substring(hashIndex);
            url = url.substring(0, hashIndex);
        }
        String separator;
        if (!url.contains("?")) {
            separator = "?";
        } else if (url.endsWith("?") || url.endsWith("&")) {
            separator = "";
        } else {
            separator = "&";
        }
        return url + separator + name + "=" + value + fragment;
    }

    /**
     * 读取上一步（onCreate / onNewIntent）已设置好的 Intent extras，
     * 上报 event_click_notification 通知点击埋点，并把待处理的 deep link 记录到实例字段，
     * 供后续拼接入口 URL 或 evaluateJavascript 派发回调时使用。
     *
     * @param fromNewIntent true 表示当前通知是通过 onNewIntent 触达的（activity 已在栈中）。
     */
    private void handleIntent(boolean fromNewIntent) {
        // Records whether the intent arrived warm through onNewIntent or cold through onCreate.
        launchedFromNewIntent = fromNewIntent;
        pendingNotify = (NotifyBean) getIntent().getSerializableExtra("EXTRA_DATA");
        fromNotify = getIntent().getBooleanExtra("EXTRA_FROM_NOTIFY", false);
        // 通知点击上报，冷启动和热启动都会上报。
        if (fromNotify && instance != null && pendingNotify != null) {
            // This local adId is read from SpUtil and hides the static adId field; packageName and
            // version are also locals here.
            String adId = SpUtil.getString(instance, SpUtil.ADJUST_AD_ID_KEY);
            String packageName = instance.getPackageName();
            String version = AppUtil.getAppVersion(instance);
            JSONObject params = new JSONObject();
            try {
                params.put("notifyId", pendingNotify.getNotifyId());
                params.put("click_time", AppUtil.getCurrentTime());
            } catch (JSONException e) {
                LogUtil.e(e.getMessage());
            }
            OkhttpUtil.sendLog(adId, packageName, version, OkhttpUtil.EVENT_CLICK_NOTIFICATION, params.toString());
        }
        // deepLink 派发只在 warm start（onNewIntent 路径）做，
        // cold start 由 loadEntryUrl 里的 URL 参数带上，不走 evaluateJavascript。
        if (pendingNotify != null && fromNotify && launchedFromNewIntent) {
            String link = pendingNotify.getDeepLink();
            if (!TextUtils.isEmpty(link) && webView != null) {
                LogUtil.d("onUserClickPush:" + link);
                String encodedLink = JSONObject.quote(link);
                String js = "window[\"onUserClickPush\"](" + encodedLink + ")";
                webView.evaluateJavascript(js, null);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Removes any pending goBackTask so it cannot run against a destroyed activity.
        mainHandler.removeCallbacks(goBackTask);
        if (ActivityResolver.currentActivity == this) {
            ActivityResolver.currentActivity = null;
        }
        if (permissionHelper != null) {
            permissionHelper.helper.cleanup();
            permissionHelper = null;
        }
        if (instance == this) {
            instance = null;
        }
        if (webView != null) {
            // 停止加载
            webView.stopLoading();
            webView.clearHistory();
            webView.clearCache(true);
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);
            // 从父容器中移除WebView
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
    /**
     * Bound to the main looper, so goBackTask runs on the UI thread whichever thread posts it.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    final Runnable goBackTask = this::goBack;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come first because handleIntent reads getIntent().
        setIntent(intent);
        handleIntent(true);
    }
    /**
     * Navigates back only while the activity and WebView are live, the page has not already
     * consumed the back press and there is history to go back to.
     */
    private void goBack() {
        if (isFinishing() ||
                isDestroyed() ||
                webView == null ||
                hardwareBackConsumed ||
                !webView.canGoBack()) {
            return;
        }
        webView.goBack();
    }
    /**
     * Each attempt waits 300 ms and then runs a script that answers 'pending' until the document
     * is complete and visible. Otherwise it looks at the first canvas with a positive size that
     * yields a WebGL context, and answers 'lost' or 'ok' from isContextLost.
     */
    private void scheduleGlContextCheck(int attempt) {
        if (isFinishing() || isDestroyed() || webView == null) {
            return;
        }
        webView.postDelayed(() -> {
            if (isFinishing() || isDestroyed() || webView == null) {
                return;
            }
            webView.evaluateJavascript(
                    "(function(){"
                            + "try{"
                            + "if(document.readyState!=='complete'||document.visibilityState!=='visible')return 'pending';"
                            + "var cs=document.querySelectorAll('canvas');"
                            + "for(var i=0;i<cs.length;i++){"
                            + "var c=cs[i];"
                            + "if(c.width<=0||c.height<=0)continue;"
                            + "var g=c.getContext('webgl2')||c.getContext('webgl')||c.getContext('experimental-webgl');"
                            + "if(!g)continue;"
                            + "return g.isContextLost()?'lost':'ok';"
                            + "}"
                            + "return 'pending';"
                            + "}catch(e){return 'error';}"
                            + "})()",
                    value -> {
                        // evaluateJavascript returns a JSON-encoded value such as "\"lost\"", so
                        // the quotes are stripped; a null value becomes empty.
                        String state = value == null ? "" : value.replace("\"", "");
                        // 'error' and an empty answer are treated like 'pending'. Attempts 0 and 1
                        // may schedule another, but attempt 2 stops, so checks run at about 300,
                        // 600 and 900 ms.
                        boolean pending = "pending".equals(state) || "error".equals(state) || state.isEmpty();
                        if ("lost".equals(state) && webView != null && !isFinishing() && !isDestroyed()) {
                            LogUtil.d("充值返回检测到 WebGL context 丢失，重新加载游戏");
                            webView.reload();
                            return;
                        }
                        if (pending && attempt + 1 < 3) {
                            LogUtil.d("充值返回页面/Canvas 尚未就绪，等待下一次检测");
                            scheduleGlContextCheck(attempt + 1);
                            return;
                        }
                        LogUtil.d("充值返回 WebGL 状态: " + state + "，保持当前游戏页");
                    }
            );
        }, 300L);
    }

    /**
     * 可在任意线程调用
     */
    public static void startNativePickImage(final String requestId, final String mediaType, final int selectionLimit) {
        // Safe to call from any thread: the activity is checked and the work moves to the UI
        // thread.
        Activity activity = instance;
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            LogUtil.e("startNativePickImage: activity invalid");
            return;
        }
        activity.runOnUiThread(() -> doPickImage(requestId, mediaType, selectionLimit));
    }

    private static void doPickImage(final String requestId, final String mediaType, final int selectionLimit) {
        WebViewActivity activity = instance;
        // A null or empty mediaType means photo; the comparison ignores case, and anything else is
        // answered at once with errorCode "unsupported".
        String mt = TextUtils.isEmpty(mediaType) ? "photo" : mediaType.trim();
        if (!"photo".equalsIgnoreCase(mt)) {
            deliverPickResult(buildPickResult(requestId, "unsupported", false,
                    "pickImage only supports mediaType=photo (got " + mt + ")"));
            return;
        }
        if (selectionLimit > 1) {
            // 只支持单张图片，多选数量被忽略
            LogUtil.d("pickImage selectionLimit=" + selectionLimit + " ignored; only single photo supported");
        }
        // Stored before the chooser starts; an earlier pending id is replaced, so only the latest
        // request receives a result.
        activity.pickRequestId = requestId;
        // CATEGORY_OPENABLE asks for URIs that ContentResolver can open as streams, which
        // buildPickedImage needs.
        Intent base = new Intent(Intent.ACTION_GET_CONTENT);
        base.addCategory(Intent.CATEGORY_OPENABLE);
        base.setType("image/*");
        try {
            Intent chooser = Intent.createChooser(base, "选择图片");
            activity.startActivityForResult(chooser, REQ_PICK_IMAGE_DOCUMENTS);
        } catch (Exception e) {
            LogUtil.e("openNativePickImage failed: " + e.getMessage());
            // If the chooser cannot start, the page gets "unsupported" and the pending id is
            // dropped.
            deliverPickResult(buildPickResult(requestId, "unsupported", false, e.getMessage()));
            activity.pickRequestId = null;
        }
    }

    private void handlePickImageResult(int resultCode, Intent data) {
        // Read and then cleared, so a second result is ignored; with no pending id nothing is sent
        // to the page.
        final String rid = pickRequestId;
        pickRequestId = null;
        if (TextUtils.isEmpty(rid)) {
            return;
        }
        // A cancel or a missing intent reports didCancel true with an empty assets array and no
        // errorCode.
        if (resultCode != RESULT_OK || data == null) {
            deliverPickResult(buildPickResult(rid, null, true, null));
            return;
        }
        Uri uri = data.getData();
        // Falls back to the first ClipData item when getData is empty.
        if (uri == null && data.getClipData() != null && data.getClipData().getItemCount() > 0) {
            uri = data.getClipData().getItemAt(0).getUri();
        }
        if (uri == null) {
            deliverPickResult(buildPickResult(rid, null, true, null));
            return;
        }
        final Uri pickedUri = uri;
        // The URL is read here on the UI thread, because WebView methods must be called there; it
        // later decides the origin of the returned URL.
        final String pageUrl = webView != null ? webView.getUrl() : null;
        // Decoding and file writing run on a worker thread, and every outcome, including an
        // exception reported as load_failed, is delivered back on the UI thread.
        new Thread(() -> {
            try {
                JSONObject result = buildPickedImage(rid, pickedUri, pageUrl);
                runOnUiThread(() -> deliverPickResult(result));
            } catch (Exception e) {
                LogUtil.e("handleNativePickImageResult error: " + e.getMessage());
                JSONObject err = buildPickResult(rid, "load_failed", false, e.getMessage());
                runOnUiThread(() -> deliverPickResult(err));
            }
        }, "wv-pickImage").start();
    }

    /**
     * Builds the failure or cancel payload: assets is always an empty array, and errorCode and
     * errorMessage are added only when non-null.
     */
    private static JSONObject buildPickResult(String requestId, String errorCode, boolean didCancel, String errorMessage) {
        JSONObject result = new JSONObject();
        try {
            result.put("requestId", requestId);
            result.put("didCancel", didCancel);
            result.put("assets", new JSONArray());
            if (errorCode != null) {
                result.put("errorCode", errorCode);
            }
            if (errorMessage != null) {
                result.put("errorMessage", errorMessage);
            }
        } catch (JSONException e) {
            LogUtil.e(e.getMessage());
        }
        return result;
    }

    private JSONObject buildPickedImage(String requestId, Uri uri, String pageUrl) throws IOException, JSONException {
        JSONObject root = new JSONObject();
        root.put("requestId", requestId);
        root.put("didCancel", false);
        int exifOrientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            // EXIF is read from its own stream; any failure is ignored and the orientation stays
            // normal.
            InputStream exifIs = getContentResolver().openInputStream(uri);
            if (exifIs != null) {
                try {
                    ExifInterface exif = new ExifInterface(exifIs);
                    exifOrientation = exif.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                } finally {
                    exifIs.close();
                }
            }
        } catch (Exception ignore) {
        }

        BitmapFactory.Options bopt = new BitmapFactory.Options();
        // This pass reads only the dimensions and the MIME type, without allocating pixels.
        bopt.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bopt);
        }
        // inSampleSize doubles until the longer side fits 2048: 5000x3000 gives 5000, 2500 and
        // then 1250, so the sample size is 4 and the result is about 1250x750. Math.max(1, …)
        // handles sizes that are zero or negative after a failed bounds decode.
        int maxSide = Math.max(1, Math.max(bopt.outWidth, bopt.outHeight));
        int maxAllowed = 2048;
        int inSampleSize = 1;
        while (maxSide / inSampleSize > maxAllowed) {
            inSampleSize *= 2;
        }
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = inSampleSize;
        Bitmap bitmap;
        // A new stream is opened because the bounds pass used up the first one.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, opt);
        }
        // A decode failure is returned as a payload with errorCode load_failed instead of being
        // thrown.
        if (bitmap == null) {
            root.put("assets", new JSONArray());
            root.put("errorCode", "load_failed");
            root.put("errorMessage", "Failed to decode image");
            return root;
        }
        Matrix m = new Matrix();
        // Maps the EXIF orientation to a matrix; transpose and transverse add a horizontal mirror
        // to a 90 or 270 degree rotation.
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                m.postRotate(180f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                m.postRotate(90f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                m.postRotate(270f);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                m.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                m.postScale(1f, -1f);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                m.postRotate(90f);
                m.postScale(-1f, 1f);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                m.postRotate(270f);
                m.postScale(-1f, 1f);
                break;
            default:
                break;
        }
        if (!m.isIdentity()) {
            Bitmap rotated = Bitmap.createBitmap(
                    bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            // createBitmap can return the same object, so the source is recycled only when a new
            // bitmap was made.
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            bitmap = rotated;
        }
        // PNG is used only when the bitmap has alpha and the source was PNG or WebP; everything
        // else becomes JPEG at quality 85, and PNG ignores the quality value.
        boolean png = bitmap.hasAlpha() && ("image/png".equals(bopt.outMimeType) || "image/webp".equals(bopt.outMimeType));
        Bitmap.CompressFormat fmt = png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        String outMime = png ? "image/png" : "image/jpeg";
        String ext = png ? ".png" : ".jpg";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(fmt, 85, baos);
        byte[] bytes = baos.toByteArray();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // Recycled only after the width and height have been read for the payload.
        bitmap.recycle();
        String fileName = "photo_" + System.currentTimeMillis() + ext;

        if (bytes == null || bytes.length == 0) {
            // Empty output throws, and handlePickImageResult reports it to the page as
            // load_failed.
            throw new IOException("empty pick image bytes");
        }
        String safeName = fileName == null || fileName.trim().isEmpty()
                ? ("photo_" + System.currentTimeMillis() + ".jpg")
                : fileName.trim();
        // Path separators and ".." are replaced so the name cannot leave the sdk_pick directory.
        safeName = safeName.replace('\\', '_').replace('/', '_');
        if (safeName.contains("..")) {
            safeName = safeName.replace("..", "_");
        }
        File dir = new File(getCacheDir(), "sdk_pick");
        // A mkdirs failure is only logged; the write below then throws and the pick ends as
        // load_failed.
        if (!dir.exists() && !dir.mkdirs()) {
            LogUtil.e("PickImageLocalStore mkdirs failed: " + dir.getAbsolutePath());
        }
        File[] oldFiles = dir.listFiles();
        if (oldFiles != null) {
            // On every pick, files in sdk_pick older than 24 hours are deleted.
            long maxAge = 24L * 60L * 60L * 1000L;
            long now = System.currentTimeMillis();
            for (File old : oldFiles) {
                if (old.isFile() && old.lastModified() < now - maxAge) {
                    old.delete();
                }
            }
        }
        File out = new File(dir, safeName);
        try (FileOutputStream fos = new FileOutputStream(out)) {
            fos.write(bytes);
            fos.flush();
        }
        final String origin;
        String pageOrigin = null;
        if (!TextUtils.isEmpty(pageUrl)) {
            try {
                Uri parsed = Uri.parse(pageUrl);
                String scheme = parsed.getScheme();
                String host = parsed.getHost();
                if (host != null && !host.isEmpty()
                        && ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
                    int port = parsed.getPort();
                    if (port <= 0
                            || ("https".equalsIgnoreCase(scheme) && port == 443)
                            || ("http".equalsIgnoreCase(scheme) && port == 80)) {
                        pageOrigin = scheme + "://" + host;
                    } else {
                        pageOrigin = scheme + "://" + host + ":" + port;
                    }
                }
            } catch (Exception ignore) {
            }
        }
        if (!TextUtils.isEmpty(pageOrigin)) {
            origin = pageOrigin;
        } else {
            origin = "https://appassets.androidplatform.net";
        }
        // The page receives a URL under that origin with the /__sdk_pick__/ prefix and the stored
        // name, not a file path.
        String localUrl = origin + "/__sdk_pick__/" + safeName;
        LogUtil.d("PickImageLocalStore saved bytes=" + bytes.length + " url=" + localUrl);
        JSONObject asset = new JSONObject();
        asset.put("uri", localUrl);
        asset.put("width", w);
        asset.put("height", h);
        asset.put("fileSize", bytes.length);
        asset.put("type", outMime);
        // fileName is the name before sanitising, while the URL uses safeName.
        asset.put("fileName", fileName);
        JSONArray assets = new JSONArray();
        assets.put(asset);
        root.put("assets", assets);
        return root;
    }

    private static void deliverPickResult(JSONObject payload) {
        if (payload == null) {
            return;
        }
        // The payload text is quoted, so the page receives it as a JavaScript string.
        String quoted = JSONObject.quote(payload.toString());
        WebViewJsInvoker.invoke(BridgeEvent.PICK_IMAGE, quoted);
        JSONArray assets = payload.optJSONArray("assets");
        // Only the first asset is logged, since at most one is ever built.
        int assetCount = assets == null ? 0 : assets.length();
        long assetBytes = 0L;
        String assetUri = null;
        if (assets != null && assetCount > 0) {
            JSONObject first = assets.optJSONObject(0);
            if (first != null) {
                assetBytes = first.optLong("fileSize");
                assetUri = first.optString("uri", null);
            }
        }
        LogUtil.d("pickImage delivered requestId=" + payload.optString("requestId")
                + " didCancel=" + payload.optBoolean("didCancel")
                + " assetCount=" + assetCount
                + " assetBytes=" + assetBytes
                + " uri=" + assetUri);
    }

    /**
     * 清除等待从外部浏览器返回的标记。
     */
    public static void clearAwaitingExternalBrowserReturn() {
        WebViewActivity activity = instance;
        if (activity != null) {
            activity.awaitingExternalBrowserReturn = false;
        }
    }
    /**
     * 确保写存储权限：Android 10 及以上直接授予，更低版本需申请 WRITE_EXTERNAL_STORAGE。
     */
    public static void ensureLegacyWriteStorage(final PermissionHelper.Callback callback) {
        // With a null callback there is nobody to answer, so the method does nothing.
        if (callback == null) {
            return;
        }
        final WebViewActivity activity = instance;
        if (activity == null || activity.isFinishing() || activity.isDestroyed() || activity.permissionHelper == null) {
            LogUtil.e("ensureLegacyWriteStorage: activity/helper invalid");
            // If the activity or helper is unusable, the callback is denied at once with an empty
            // list.
            callback.onDenied(Collections.<String>emptyList());
            return;
        }
        activity.runOnUiThread(() -> requestLegacyWriteStorage(activity, callback));
    }
    private static void requestLegacyWriteStorage(final WebViewActivity activity, final PermissionHelper.Callback callback) {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            WebViewPermissions permissions = activity.permissionHelper;
            if (permissions != null) {
                if (callback == null) {
                    return;
                }
                if (!permissions.activity.isFinishing() && !permissions.activity.isDestroyed()) {
                    // From Android 10 (Q) on, the callback is granted without any request.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        callback.onGranted();
                        return;
                    }
                    if (ContextCompat.checkSelfPermission(permissions.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                        callback.onGranted();
                        return;
                    }
                    LogUtil.d("LegacyWriteStoragePermission: requesting WRITE_EXTERNAL_STORAGE");
                    // The helper asks the user, and the outcome goes to the same callback.
                    permissions.helper.request(
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            callback);
                    return;
                }
                LogUtil.e("LegacyWriteStoragePermission: activity invalid");
                callback.onDenied(Collections.<String>emptyList());
                return;
            }
        }
        // Reached when the activity is finishing or destroyed, or the helper was cleared before
        // this ran on the UI thread.
        callback.onDenied(Collections.<String>emptyList());
    }
}
