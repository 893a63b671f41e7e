/*
 * Callbacks reporting success or failure of one Admob load attempt.
 */
package com.elvavo.knoll.listener;

public interface OnLoadAdmobListener {

    void loadFailed();

    void loadSucceed();

}
