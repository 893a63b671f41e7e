/*
 * Callbacks reporting success or failure of one Max load attempt.
 */
package com.elvavo.knoll.listener;

public interface OnLoadMaxListener {

    void loadFailed();

    void loadSucceed();

}
