/*
 * Bridge command that records that the page handled the hardware back key; it only does so when
 * the top activity is a WebViewActivity and ignores args.
 */
package com.elvavo.knoll.internal;

import android.app.Activity;

import com.elvavo.knoll.activity.WebViewActivity;

/** JS 通知硬件返回键已被页面处理（仅对主 WebViewActivity 生效）。 */
public final class HardwareBackHandler implements CommandHandler {
    @Override
    public void handle(String[] args) {
        Activity host = ActivityResolver.getTopActivity();
        // A null top activity also returns here, since instanceof is false for null.
        if (!(host instanceof WebViewActivity)) return;
        WebViewActivity.markHardwareBackConsumed();
    }
}
