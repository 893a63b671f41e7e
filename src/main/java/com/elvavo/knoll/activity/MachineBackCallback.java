/*
 * Handles back presses on the machine page: it steps back through WebView history while there is
 * any, then sets RESULT_OK and finishes the activity.
 */
package com.elvavo.knoll.activity;

import android.app.Activity;

import androidx.activity.OnBackPressedCallback;

import com.elvavo.knoll.utils.LogUtil;

/**
 * 机台页返回逻辑：有历史页面则返回上一页，否则关闭机台页。
 */
public final class MachineBackCallback extends OnBackPressedCallback {

    public final MachineActivity activity;

    public MachineBackCallback(MachineActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {

        // A null webView, as after onDestroy, skips history navigation and goes straight to
        // finishing.
        if (activity.webView != null && activity.webView.canGoBack()) {
            activity.webView.goBack();
            return;
        }
        LogUtil.d(" 退出机台页");
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }
}
