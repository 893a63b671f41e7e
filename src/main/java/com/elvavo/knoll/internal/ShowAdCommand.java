/*
 * Shows an ad of the type and channel given as numbers in params[1] and params[2]. It goes through
 * AdManager on the WebViewActivity context, with an AdShowListener that reports the outcome back
 * to the page. Nothing is shown when there is no WebViewActivity context.
 */
package com.elvavo.knoll.internal;

import com.elvavo.knoll.activity.WebViewActivity;
import com.elvavo.knoll.ads.AdManager;
import com.elvavo.knoll.utils.LogUtil;

public final class ShowAdCommand implements CommandHandler {
    @Override
    public void handle(String[] params) {
        if (params.length < 3) {
            LogUtil.e("showAd 缺少adType或channel参数");
            return;
        }
        // Both values are parsed before the context check, so a value that is not a number throws
        // even when no ad would be shown.
        int adType = Integer.parseInt(params[1]);
        int channel = Integer.parseInt(params[2]);

        LogUtil.d("-------showAd 广告类型 adType:" + adType + " 广告渠道channel: " + channel);

        if (WebViewActivity.getContext() != null) {
            AdManager.getInstance().showAd(WebViewActivity.getContext(), adType, channel, new AdShowListener(adType, channel));
        }
    }
}
