package com.elvavo.knoll.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvavo.knoll.Config;
import com.elvavo.knoll.GlobalApplication;
import com.elvavo.knoll.activity.WebViewActivity;
import com.elvavo.knoll.handler.HandlerManager;
import com.elvavo.knoll.utils.AppUtil;
import com.elvavo.knoll.utils.LogUtil;
import com.elvavo.knoll.utils.OkhttpUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class SdkWebViewClient extends WebViewClient {

    /**
     * May be null, which skips all language injection in the page callbacks.
     */
    public final SystemLanguage systemLanguage;

    public SdkWebViewClient(SystemLanguage systemLanguage) {
        this.systemLanguage = systemLanguage;
    }

    /**
     * Returns true when the URL was consumed as a command, so the WebView does not navigate; other
     * URLs return false and load normally.
     */
    public static boolean handleCustomScheme(String url) {
        LogUtil.d("handleCustomScheme: " + url);
        if (url.startsWith("message://openBrowserUrl")) {
            // Only the text after the prefix is decoded, and it is passed whole as the second
            // element of a two-element command whose first element comes from AppUtil.transOnce,
            // rather than as one command string.
            String urlStr = url.replace("message://openBrowserUrl", "");
            String decode = Uri.decode(urlStr);
            String[] list = new String[]{AppUtil.transOnce(new byte[]{110, 111, 100, 109, 65, 113, 110, 118, 114, 100, 113, 84, 113, 107}), decode};
            HandlerManager.getInstance().handle(list);
            return true;
        } else if (url.startsWith("message://")) {
            String decode = Uri.decode(url).replace("message://", "");
            HandlerManager.getInstance().handle(decode);
            return true;
        }
        return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse resp = null;
        if (request != null) {
            final Uri uri = request.getUrl();
            if (uri != null) {
                String scheme = uri.getScheme();
                // The scheme is matched case-insensitively and the host is not checked, so the
                // pick path is served on any http or https origin.
                if ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) {
                    final String path = uri.getPath();
                    if (path != null && path.startsWith("/__sdk_pick__/")) {
                        String method = request.getMethod();
                        // ----------------- OPTIONS 预检 204 -----------------
                        if (method != null && "OPTIONS".equalsIgnoreCase(method)) {
                            HashMap<String, String> headers = new HashMap<>();
                            headers.put("Access-Control-Allow-Origin", "*");
                            headers.put("Cache-Control", "no-store");
                            headers.put("Access-Control-Allow-Methods", "GET, HEAD, OPTIONS");
                            headers.put("Access-Control-Allow-Headers", "*");
                            headers.put("Access-Control-Max-Age", "86400");
                            return new WebResourceResponse(
                                    "text/plain",
                                    "UTF-8",
                                    204,
                                    "No Content",
                                    headers,
                                    new ByteArrayInputStream(new byte[0])
                            );
                        }
                        if (path.startsWith("/__sdk_pick__/")) {
                            // 14 is the length of "/__sdk_pick__/": the path /__sdk_pick__/a.png
                            // yields a.png.
                            String fileName = path.substring(14);
                        // Only a bare file name is accepted, so the lookup cannot leave the
                        // sdk_pick directory.
                        if (fileName.isEmpty()
                                || fileName.contains("/")
                                || fileName.contains("..")
                                || fileName.contains("\\")) {
                            return PickImageResponses.errorResponse();
                        }
                            Context context = GlobalApplication.getContext();
                            if (context == null) {
                                LogUtil.e("PickImageLocalStore serve: app context null");
                            return PickImageResponses.errorResponse();
                        }
                        // If mkdirs fails it is only logged; the missing file is then caught by
                        // the check below.
                        File dir = new File(context.getCacheDir(), "sdk_pick");
                        if (!dir.exists() && !dir.mkdirs()) {
                            LogUtil.e("PickImageLocalStore mkdirs failed: " + dir.getAbsolutePath());
                        }
                        File file = new File(dir, fileName);
                        if (!file.isFile() || !file.canRead()) {
                            LogUtil.e("PickImageLocalStore miss: " + file.getAbsolutePath());
                            return PickImageResponses.errorResponse();
                        }
                        try {
                            // The MIME type comes from the lowercased extension: .png, .webp and
                            // .gif map directly, and anything else, including .jpg, is served as
                            // image/jpeg.
                            String mime = fileName.toLowerCase().endsWith(".png")
                                    ? "image/png"
                                    : fileName.toLowerCase().endsWith(".webp") ? "image/webp"
                                    : fileName.toLowerCase().endsWith(".gif") ? "image/gif"
                                            : "image/jpeg";
                            HashMap<String, String> headers = new HashMap<>();
                            headers.put("Access-Control-Allow-Origin", "*");
                            headers.put("Cache-Control", "no-store");
                            // The size is read when the request is served, so the header matches
                            // the file at that moment.
                            headers.put("Content-Length", String.valueOf(file.length()));
                            headers.put("Content-Type", mime);
                            // The open stream is handed to the WebView as the response body and is
                            // not closed here.
                            FileInputStream fis = new FileInputStream(file);
                            return new WebResourceResponse(
                                    mime,
                                    null,
                                    200,
                                    "OK",
                                    headers,
                                    fis
                            );
                        } catch (IOException e) {
                            // Reached when the file cannot be opened after the checks above, for
                            // example if it was removed in between.
                            LogUtil.e("PickImageLocalStore intercept error: " + e.getMessage());
                            return PickImageResponses.errorResponse();
                        }
                        }
                    }
                }
            }
        }
        if (resp != null) {
            return resp;
        }
        // Requests not answered above get the default handling, so the WebView loads them itself.
        return super.shouldInterceptRequest(view, request);
    }

    /**
     * Both overloads go through handleCustomScheme: the String form is used on older API levels
     * and the request form on newer ones.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleCustomScheme(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return handleCustomScheme(request.getUrl().toString());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // 记录访问的 URL
        JSONObject text = new JSONObject();
        try {
            text.put("url", url);
        } catch (JSONException e) {
            LogUtil.e(e.getMessage());
        }
        // The visited URL is sent as a small JSON object tagged WV_ON_PAGE_STARTED.
        OkhttpUtil.sendLog(WebViewActivity.adId, WebViewActivity.packageName, WebViewActivity.version, Config.LOG_ACTION.WV_ON_PAGE_STARTED, text.toString());
        // Injects the language script as soon as a page starts, through the static helper; the
        // instance acts only as an on/off switch here.
        if (systemLanguage != null) {
            SystemLanguage.injectLanguageScript(view, "injectTagEarly");
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        JSONObject text = new JSONObject();
        try {
            text.put("url", url);
        } catch (JSONException e) {
            LogUtil.e(e.getMessage());
        }
        OkhttpUtil.sendLog(WebViewActivity.adId, WebViewActivity.packageName, WebViewActivity.version, Config.LOG_ACTION.WV_ON_PAGE_FINISHED, text.toString());
        // Marks the language object registered, injects the current tag and delivers it; unlike
        // onPageStarted, this step also requires a non-null view.
        if (systemLanguage != null && view != null) {
            systemLanguage.registered = true;
            String lang = SystemLanguage.currentLanguageTag();
            SystemLanguage.injectLanguageScript(view, "set systemLanguageTag");
            systemLanguage.deliverLanguageChange(lang);
        }
        // Runs after every finished page, whether or not language support is on.
        WebViewActivity.probeHardwareBackSupportOnPageFinished();
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse reason) {
        JSONObject text = new JSONObject();
        try {
            // Any HTTP error response is logged with its URL and status code.
            text.put("url", request.getUrl().toString());
            text.put("code", reason.getStatusCode());
        } catch (JSONException e) {
            LogUtil.e(e.getMessage());
        }
        OkhttpUtil.sendLog(WebViewActivity.adId, WebViewActivity.packageName, WebViewActivity.version, Config.LOG_ACTION.WV_ON_RECEIVED_HTTP_ERROR, text.toString());
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        JSONObject text = new JSONObject();
        try {
            // Network-level failures are logged with WebView's error code and description.
            text.put("url", request.getUrl().toString());
            text.put("code", error.getErrorCode());
            text.put("err", error.getDescription());
        } catch (JSONException e) {
            LogUtil.e(e.getMessage());
        }
        OkhttpUtil.sendLog(WebViewActivity.adId, WebViewActivity.packageName, WebViewActivity.version, Config.LOG_ACTION.WV_ON_RECEIVED_ERROR, text.toString());
    }
}
