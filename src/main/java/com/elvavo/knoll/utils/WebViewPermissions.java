package com.elvavo.knoll.utils;

import com.elvavo.knoll.activity.WebViewActivity;

/**
 * WebView权限管理类
 * 持有 WebViewActivity 及其 PermissionHelper
 */
public final class WebViewPermissions {
    public final WebViewActivity webViewActivity;
    public final PermissionHelper permissionHelper;

    public WebViewPermissions(WebViewActivity webViewActivity) {
        this.webViewActivity = webViewActivity;
        this.permissionHelper = new PermissionHelper(webViewActivity);
    }

}
