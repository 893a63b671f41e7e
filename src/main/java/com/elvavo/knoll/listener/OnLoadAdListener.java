/*
 * Callbacks reporting whether an Admob or Max ad load succeeded or failed.
 */
package com.elvavo.knoll.listener;

public interface OnLoadAdListener {

    void loadAdmobFailed();

    void loadMaxSucceed();

    void loadMaxFailed();

    void loadAdmobSucceed();

}
