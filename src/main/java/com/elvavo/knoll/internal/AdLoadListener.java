/*
 * Relays ad load outcomes to the web page, tagging each event with the ad type and channel fixed
 * at construction. Admob and Max results map to the same two events, so the page sees only success
 * or failure, not which network produced it.
 */
package com.elvavo.knoll.internal;

import com.elvavo.knoll.listener.OnLoadAdListener;

public final class AdLoadListener implements OnLoadAdListener {
    public final int adType;
    public final int channel;

    public AdLoadListener(int adType, int channel) {
        this.adType = adType;
        this.channel = channel;
    }

    @Override
    public void loadAdmobFailed() {
        WebViewJsInvoker.invoke(BridgeEvent.AD_LOAD_FAIL, String.valueOf(adType), String.valueOf(channel));
    }

    @Override
    public void loadAdmobSucceed() {
        WebViewJsInvoker.invoke(BridgeEvent.AD_LOAD_SUCCESS, String.valueOf(adType), String.valueOf(channel));
    }

    @Override
    public void loadMaxSucceed() {
        WebViewJsInvoker.invoke(BridgeEvent.AD_LOAD_SUCCESS, String.valueOf(adType), String.valueOf(channel));
    }

    @Override
    public void loadMaxFailed() {
        WebViewJsInvoker.invoke(BridgeEvent.AD_LOAD_FAIL, String.valueOf(adType), String.valueOf(channel));
    }
}
