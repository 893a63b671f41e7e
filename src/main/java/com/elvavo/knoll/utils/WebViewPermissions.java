/*
 * Pairs a WebViewActivity with a PermissionHelper registered on it when this object is built.
 */
package com.elvavo.knoll.utils;

import com.elvavo.knoll.activity.WebViewActivity;

/**
 * WebView权限管理类
 * 持有 WebViewActivity 及其 PermissionHelper
 */
public final class WebViewPermissions {
    public final WebViewActivity activity;
    public final PermissionHelper helper;

    public WebViewPermissions(WebViewActivity webViewActivity) {
        this.activity = webViewActivity;
        // Registers a result launcher, so build this before the activity starts.
        this.helper = new PermissionHelper(webViewActivity);
    }

}
