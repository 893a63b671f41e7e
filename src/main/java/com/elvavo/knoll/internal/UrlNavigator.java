/*
 * Opens a URL either with an ACTION_VIEW intent handled by another app or in OtherActivity started
 * for a result from WebViewActivity. Failure to open ends the current route flow through
 * WebViewActivity with false. After either path it requests fresh package data when the last saved
 * config fetch is more than an hour old.
 */
package com.elvavo.knoll.internal;

import android.content.Intent;
import android.net.Uri;

import com.elvavo.knoll.GlobalApplication;
import com.elvavo.knoll.activity.OtherActivity;
import com.elvavo.knoll.activity.WebViewActivity;
import com.elvavo.knoll.utils.LogUtil;
import com.elvavo.knoll.utils.OkhttpUtil;
import com.elvavo.knoll.utils.SpUtil;

/** 打开目标 URL：外部系统浏览器 / WebView 内部浏览器，并在 1 小时 TTL 到期后顺带拉取包配置。 */
public abstract class UrlNavigator {
    /** 打开 URL；external 为 true 时使用外部浏览器，否则在 OtherActivity 中打开。 */
    public static void open(String url, boolean external) {
        // Without a WebViewActivity context nothing opens and the config check is skipped as well.
        if (WebViewActivity.getContext() == null) return;
        if (external) {
            LogUtil.d("-----跳转外部浏览器: " + url);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // 设置 Data
            intent.setData(Uri.parse(url));
            try {
                // Marked before startActivity and cleared if it throws, so the flag stays set only
                // when the launch did not throw.
                WebViewActivity.markAwaitingExternalBrowserReturn();
                WebViewActivity.getContext().startActivity(intent);
            } catch (Exception e) {
                WebViewActivity.clearAwaitingExternalBrowserReturn();
                WebViewActivity.notifyRouteFlowFinished(false);
            }
        } else {
            if (WebViewActivity.getWebView() != null) {
                LogUtil.d("----- 跳转webView：" + url);
                Intent intent = new Intent(WebViewActivity.getContext(), OtherActivity.class);
                intent.putExtra(OtherActivity.KEY_URL, url);
                // The result returns to WebViewActivity under OtherActivity.REQUEST_CODE.
                WebViewActivity.getContext().startActivityForResult(intent, OtherActivity.REQUEST_CODE);
            } else {
                // WebView 不可用时结束本轮路由
                WebViewActivity.notifyRouteFlowFinished(false);
            }
        }
        // This check runs even when opening failed. Example: a last fetch 3,600,001 ms ago
        // triggers a request; exactly 3,600,000 ms does not.
        long getConfigTime = SpUtil.getLong(GlobalApplication.getContext(), SpUtil.KEY_GET_CONFIG_TIME);
        long currentTimeMillis = System.currentTimeMillis();
        long diff = currentTimeMillis - getConfigTime;
        // 如果间隔时间大于 1 小时
        if (diff > 3600000L) {
            OkhttpUtil.getPackageData(
                    WebViewActivity.packageName,
                    WebViewActivity.version,
                    WebViewActivity.adjustAdId,
                    WebViewActivity.appsFlyerAdId);
        }
    }
}
