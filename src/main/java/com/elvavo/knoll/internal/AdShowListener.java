/*
 * Passes ad display outcomes to the web page. Each callback sends one bridge event through
 * WebViewJsInvoker with the ad type and channel, as strings, that were fixed when the listener was
 * built.
 */
package com.elvavo.knoll.internal;

import com.elvavo.knoll.listener.OnShowAdListener;

public final class AdShowListener implements OnShowAdListener {
    public final int adType;
    public final int channel;

    public AdShowListener(int adType, int channel) {
        this.adType = adType;
        this.channel = channel;
    }

    @Override
    public void showFailed() {
        WebViewJsInvoker.invoke(BridgeEvent.AD_SHOW_FAIL, String.valueOf(adType), String.valueOf(channel));
    }

    @Override
    public void showClosed() {
        WebViewJsInvoker.invoke(BridgeEvent.AD_HIDDEN, String.valueOf(adType), String.valueOf(channel));
    }

    @Override
    public void onUserRewarded() {
        WebViewJsInvoker.invoke(BridgeEvent.USER_REWARDED, String.valueOf(adType), String.valueOf(channel));
    }
}
