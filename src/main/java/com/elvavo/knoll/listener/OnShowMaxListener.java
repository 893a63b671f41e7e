/*
 * Callbacks for a shown Max ad: show failure, reward, and close.
 */
package com.elvavo.knoll.listener;

public interface OnShowMaxListener {

    void showFailed();

    void onUserRewarded();

    void showClosed();
}
