/*
 * Callbacks for a shown Admob ad: show failure, reward, and close.
 */
package com.elvavo.knoll.listener;

public interface OnShowAdmobListener {

    void showFailed();

    void onUserRewarded();

    void showClosed();

}
