/*
 * Forwards share dialog outcomes to the web page as bridge events. On success the link and message
 * are JSON-quoted so they arrive as JS strings.
 */
package com.elvavo.knoll.internal;

import com.elvavo.knoll.share.ShareManager;

import org.json.JSONObject;

public final class ShareResultReporter implements ShareManager.ShareCallback {
    @Override
    public void onShareClosed() {
        WebViewJsInvoker.invoke(BridgeEvent.SHARE_CLOSED);
    }

    @Override
    public void onShareFailed() {
        WebViewJsInvoker.invoke(BridgeEvent.SHARE_FAILED);
    }

    @Override
    public void onShareSuccess(String shareLinkUrl, String shareMessage) {
        WebViewJsInvoker.invoke(
                BridgeEvent.SHARE_SUCCESS,
                JSONObject.quote(shareLinkUrl),
                JSONObject.quote(shareMessage));
    }
}
