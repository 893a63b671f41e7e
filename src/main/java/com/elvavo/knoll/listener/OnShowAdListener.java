/*
 * Callbacks for a shown ad: show failure, user reward, and close.
 */
package com.elvavo.knoll.listener;

public interface OnShowAdListener {

    void showFailed();

    void onUserRewarded();

    void showClosed();

}
