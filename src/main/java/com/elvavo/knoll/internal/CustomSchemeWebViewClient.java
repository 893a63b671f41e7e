package com.elvavo.knoll.internal;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elvavo.knoll.handler.HandlerManager;
import com.elvavo.knoll.utils.LogUtil;

public final class CustomSchemeWebViewClient extends WebViewClient {

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        LogUtil.d("onPageFinished:" + url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        LogUtil.d("onPageStarted:" + url);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        LogUtil.d("onReceivedError:" + error.getDescription() + "--" + request.getUrl());
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
        LogUtil.d("onReceivedHttpError:" + errorResponse.getStatusCode() + "--" + request.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        LogUtil.d("handleCustomScheme: " + url);
        // The "http" prefix covers both http and https, and the default returns false, which lets
        // the WebView load the page itself.
        if (url.startsWith("http")) {
            return super.shouldOverrideUrlLoading(view, request);
        } else if (url.startsWith("message://")) {
            String text = Uri.decode(url).replace("message://", "");
            HandlerManager.getInstance().handle(text);
        }
        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        LogUtil.d("handleCustomScheme: " + url);
        if (url.startsWith("http")) {
            return super.shouldOverrideUrlLoading(view, url);
        } else if (url.startsWith("message://")) {
            // This applies the same decoding and dispatch as the request-based overload.
            String text = Uri.decode(url).replace("message://", "");
            HandlerManager.getInstance().handle(text);
        }

        return true;
    }
}
