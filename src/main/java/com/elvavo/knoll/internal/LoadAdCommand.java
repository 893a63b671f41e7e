/*
 * Bridge command that preloads an ad for a type and channel parsed from args. If that ad is
 * already ready and the WebView host exists, JS is told at once through AD_LOAD_SUCCESS; otherwise
 * AdManager loads it with an AdLoadListener bound to the same type and channel.
 */
package com.elvavo.knoll.internal;

import com.elvavo.knoll.activity.WebViewActivity;
import com.elvavo.knoll.ads.AdManager;
import com.elvavo.knoll.utils.LogUtil;

/**
 * {@code loadAd} —— 预载广告。
 *
 * <p>参数：{@code args[1]} = adType，{@code args[2]} =
 * channel。缓存命中时直接调用 {@link WebViewJsInvoker#invoke} 通知 JS（{@link
 * BridgeEvent#AD_LOAD_SUCCESS}），否则发起加载。
 */
public final class LoadAdCommand implements CommandHandler {
    @Override
    public void handle(String[] args) {
        // 校验参数，至少需要 adType + channel
        if (args.length < 3) {
            LogUtil.e("loadAd 缺少adType或channel参数");
            return;
        }

        // Non-numeric values make parseInt throw NumberFormatException, which this method does not
        // catch.
        int adType = Integer.parseInt(args[1]);
        int channel = Integer.parseInt(args[2]);

        LogUtil.d("-------loadAd 广告类型 adType:" + adType + " 广告渠道channel: " + channel);

        boolean adIsReady = AdManager.getInstance().adIsReady(adType, channel);

        // When the ad is ready but the context or WebView is gone, the else branch still requests
        // a load instead of dropping the command.
        if (WebViewActivity.getContext() != null
                && WebViewActivity.getWebView() != null
                && adIsReady) {
            LogUtil.d("------- onWebAdLoad 加载成功 adType:" + adType + " 广告渠道channel: " + channel);
            WebViewJsInvoker.invoke(
                    BridgeEvent.AD_LOAD_SUCCESS,
                    String.valueOf(adType), String.valueOf(channel));

        } else {
            AdManager.getInstance().loadAd(adType, channel, new com.elvavo.knoll.internal.AdLoadListener(adType, channel));
        }
    }
}
