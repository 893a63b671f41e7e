/*
 * Command that moves the embedded WebView back one history entry; it does nothing without a
 * context, a WebView or history to go back to.
 */
package com.elvavo.knoll.internal;

import com.elvavo.knoll.activity.WebViewActivity;
import com.elvavo.knoll.utils.LogUtil;

public final class GoBackCommand implements CommandHandler {
    @Override
    public void handle(String[] args) {
        if(WebViewActivity.getContext() == null || WebViewActivity.getWebView() == null) {
            return;
        }

        if(WebViewActivity.getWebView().canGoBack()) {
            WebViewActivity.getWebView().goBack();
            LogUtil.d("ExitCustomer");
        }
    }
}
