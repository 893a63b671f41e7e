/*
 * Answers the web page's question of whether an ad is ready. It reads the ad type and channel from
 * args[1] and args[2], asks AdManager, and sends the answer back through WebViewJsInvoker, but
 * only when the web activity and its WebView both exist.
 */
package com.elvavo.knoll.internal;

import com.elvavo.knoll.activity.WebViewActivity;
import com.elvavo.knoll.ads.AdManager;
import com.elvavo.knoll.utils.LogUtil;

import org.json.JSONObject;

public final class AdIsReadyCommand implements CommandHandler {

    @Override
    public void handle(String[] args) {
        if (args.length < 3) {
            LogUtil.e("adIsReady 缺少adType或channel参数");
            return;
        }
        int adType = Integer.parseInt(args[1]);
        int channel = Integer.parseInt(args[2]);
        LogUtil.d("-------adIsReady 广告类型 adType:" + adType + " 广告渠道channel: " + channel);
        boolean isReady = AdManager.getInstance().adIsReady(adType, channel);
        if (WebViewActivity.getContext() != null && WebViewActivity.getWebView() != null) {

            // The flag is sent as the quoted string "true" or "false", so the page receives a JS
            // string, not a boolean.
            WebViewJsInvoker.invoke(BridgeEvent.AD_IS_READY, String.valueOf(adType), String.valueOf(channel), JSONObject.quote(isReady ? "true" : "false"));
        }
    }
}
