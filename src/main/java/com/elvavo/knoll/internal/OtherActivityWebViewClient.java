package com.elvavo.knoll.internal;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvavo.knoll.activity.OtherActivity;
import com.elvavo.knoll.handler.HandlerManager;
import com.elvavo.knoll.utils.LogUtil;
import com.elvavo.knoll.utils.OkhttpUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class OtherActivityWebViewClient extends WebViewClient {

    /**
     * Returns true when the URL is consumed here, so the WebView skips it, and false when the
     * WebView should load it itself.
     */
    public static boolean handleCustomScheme(String url) {
        LogUtil.d("handleCustomScheme: " + url);
        // The prefix test also matches "https", so both plain and secure web pages stay in the
        // WebView.
        if (url.startsWith("http")) {
            return false;
        }
        if (url.startsWith("message://")) {
            String message = Uri.decode(url).replace("message://", "");
            HandlerManager.getInstance().handle(message);
            return true;
        }
        // The result field starts at 0 and becomes 1 only after startActivity returns, so a failed
        // launch is reported with result 0.
        JSONObject json = new JSONObject();
        try {
            json.put("url", url);
            json.put("result", 0);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // Clearing the component and selector leaves only the action, category and data to
            // decide which activity resolves the intent.
            intent.setComponent(null);
            intent.setSelector(null);
            // If no activity can handle the URL, startActivity throws and control jumps to the
            // outer catch. That catch still logs, and the method still returns true.
            OtherActivity.getContext().startActivity(intent);
            try {
                json.put("result", 1);
            } catch (Exception e) {
                json.put("message", e.getMessage());
            }
            OkhttpUtil.sendLog(OtherActivity.adId, OtherActivity.packageName,
                    OtherActivity.version, "WV_XX_scheme", json.toString());
        } catch (Exception e) {
            OkhttpUtil.sendLog(OtherActivity.adId, OtherActivity.packageName,
                    OtherActivity.version, "WV_XX_scheme", json.toString());
        }
        return true;
    }

    /**
     * Both overloads share handleCustomScheme. The String form serves older platform versions and
     * the request form serves newer ones, so custom schemes are caught on either.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (handleCustomScheme(url)) {
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (handleCustomScheme(request.getUrl().toString())) {
            return true;
        }
        return super.shouldOverrideUrlLoading(view, request);
    }

    //加载完成
    @Override
    public void onPageFinished(WebView webView, String url) {
        LogUtil.d("onPageFinished:" + url);
        JSONObject json = new JSONObject();
        try {
            json.put("url", url);
        } catch (JSONException e) {
            LogUtil.e(e.getMessage());
        }
        OkhttpUtil.sendLog(OtherActivity.adId, OtherActivity.packageName,
                OtherActivity.version, "WV_XX_onPageFinished", json.toString());
        // The superclass is called only after the report is queued, so the log goes out even if
        // later code changes the page.
        super.onPageFinished(webView, url);
    }

    @Override
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        LogUtil.d("onPageStarted:" + url);
        JSONObject json = new JSONObject();
        try {
            json.put("url", url);
        } catch (JSONException e) {
            LogUtil.e(e.getMessage());
        }
        OkhttpUtil.sendLog(OtherActivity.adId, OtherActivity.packageName,
                OtherActivity.version, "WV_XX_onPageStarted", json.toString());
        super.onPageStarted(webView, url, bitmap);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        LogUtil.d("onReceivedError:" + error.getDescription() + "--" + request.getUrl());
        JSONObject json = new JSONObject();
        try {
            json.put("url", request.getUrl().toString());
            // getErrorCode is a WebViewClient ERROR_* constant, not an HTTP status. HTTP statuses
            // arrive in onReceivedHttpError instead.
            json.put("code", error.getErrorCode());
            json.put("message", error.getDescription());
        } catch (JSONException e) {
            LogUtil.e(e.getMessage());
        }
        OkhttpUtil.sendLog(OtherActivity.adId, OtherActivity.packageName,
                OtherActivity.version, "WV_XX_onReceivedError", json.toString());
        super.onReceivedError(view, request, error);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse error) {
        LogUtil.d("onReceivedHttpError:" + error.getStatusCode() + "--" + request.getUrl());
        JSONObject json = new JSONObject();
        try {
            json.put("url", request.getUrl().toString());
            // This callback fires for responses with a status of 400 or more, so code holds that
            // status and message holds its reason phrase.
            json.put("code", error.getStatusCode());
            json.put("message", error.getReasonPhrase());
        } catch (JSONException e) {
            LogUtil.e(e.getMessage());
        }
        OkhttpUtil.sendLog(OtherActivity.adId, OtherActivity.packageName,
                OtherActivity.version, "WV_XX_onReceivedHttpError", json.toString());
        super.onReceivedHttpError(view, request, error);
    }

}
