/*
 * Bridge command that sends the device's GPS value to the page as the GPS_VALUE event, first value
 * then second as strings; it does nothing without the WebView activity and WebView.
 */
package com.elvavo.knoll.internal;

import com.elvavo.knoll.activity.WebViewActivity;
import com.elvavo.knoll.utils.AppUtil;
import com.elvavo.knoll.utils.LogUtil;

public final class GetGpsHandler implements CommandHandler {

    @Override
    public void handle(String[] data) {
        LogUtil.d("getGps");
        if (WebViewActivity.getContext() == null || WebViewActivity.getWebView() == null) {
            return;
        }
        double[] gpsValue = AppUtil.getGpsValue(WebViewActivity.getContext());
        WebViewJsInvoker.invoke(BridgeEvent.GPS_VALUE, String.valueOf(gpsValue[0]), String.valueOf(gpsValue[1]));
    }

}
