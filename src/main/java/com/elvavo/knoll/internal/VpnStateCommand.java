/*
 * Bridge command that reads the VPN state as an int from AppUtil and sends it to JS through
 * VPN_STATE, but only while both the WebViewActivity context and its WebView exist; otherwise JS
 * gets no reply.
 */
package com.elvavo.knoll.internal;

import com.elvavo.knoll.activity.WebViewActivity;
import com.elvavo.knoll.utils.AppUtil;
import com.elvavo.knoll.utils.LogUtil;

/** {@code getVpnState} —— 查询 VPN 状态并经 {@link BridgeEvent#VPN_STATE} 回写。 */
public final class VpnStateCommand implements CommandHandler {
    @Override
    public void handle(String[] args) {
        LogUtil.d("GetVpnState");
        // VPN 状态
        if (WebViewActivity.getContext() != null) {
            if (WebViewActivity.getWebView() != null) {
                // 获取 VPN 状态
                int vpnState = AppUtil.isVpnEnabled(WebViewActivity.getContext());
                // The int is sent as its decimal string.
                WebViewJsInvoker.invoke(BridgeEvent.VPN_STATE, String.valueOf(vpnState));
            }
        }
    }
}
