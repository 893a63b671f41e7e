/*
 * Handles back presses for WebViewActivity using its static webView and the instance's
 * hardwareBackSupported, mainHandler, goBackTask and hardwareBackConsumed fields. Only an explicit
 * FALSE flag makes the native side handle back itself. A null or true flag sends
 * HARDWARE_BACK_PRESS to the page and schedules goBackTask to run 350 ms later.
 */
package com.elvavo.knoll.activity;

import androidx.activity.OnBackPressedCallback;

import com.elvavo.knoll.internal.BridgeEvent;
import com.elvavo.knoll.internal.WebViewJsInvoker;

/**
 * 拦截 H5 的硬件返回事件。
 * <p>
 * hardwareBackSupported 标记 H5 是否支持返回拦截。
 * - 非 false → 发事件让 H5 处理，并延迟 350ms 执行返回任务。
 * - false → 原生接管：有历史页则 goBack，否则关闭页面。
 */
public final class WebViewActivityBackCallback extends OnBackPressedCallback {

    public final WebViewActivity activity;

    public WebViewActivityBackCallback(WebViewActivity activity) {
        super(true);
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        // With no WebView the press is swallowed, because this callback stays enabled and does
        // nothing here.
        if (WebViewActivity.webView == null) {
            return;
        }
        // Boolean.FALSE.equals treats a null flag like true, so the page gets the event until it
        // has been explicitly marked unsupported.
        if (Boolean.FALSE.equals(activity.hardwareBackSupported)) {
            if (WebViewActivity.webView.canGoBack()) {
                WebViewActivity.webView.goBack();
            } else {
                activity.finish();
            }
            return;
        }
        // H5 支持返回事件：交给 H5 处理
        activity.mainHandler.removeCallbacks(activity.goBackTask);
        // Reset before the event is sent, so a value left over from an earlier press does not
        // carry over to this one.
        activity.hardwareBackConsumed = false;
        WebViewJsInvoker.invoke(BridgeEvent.HARDWARE_BACK_PRESS);
        activity.mainHandler.postDelayed(activity.goBackTask, 350L);
    }
}
