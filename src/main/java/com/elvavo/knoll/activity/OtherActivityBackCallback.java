/*
 * Handles back presses on the other page: it steps back through WebView history, and otherwise
 * closes through finishWithResult, sharing the close button's once-only guard.
 */
package com.elvavo.knoll.activity;

import androidx.activity.OnBackPressedCallback;

import com.elvavo.knoll.utils.LogUtil;

/**
 * 充值页返回逻辑：有历史页面则返回上一页，否则关闭充值页。
 */
public final class OtherActivityBackCallback extends OnBackPressedCallback {

    public final OtherActivity activity;

    public OtherActivityBackCallback(OtherActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {

        // A null webView, as after onDestroy, skips history navigation and goes straight to
        // closing.
        if (activity.webView != null && activity.webView.canGoBack()) {
            activity.webView.goBack();
            return;
        }
        LogUtil.d(" 退出充值页");
        activity.finishWithResult();
    }
}
