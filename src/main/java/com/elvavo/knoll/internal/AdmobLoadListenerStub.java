/*
 * AdMob load listener whose success and failure callbacks both do nothing, so load results are
 * ignored.
 */
package com.elvavo.knoll.internal;

import com.elvavo.knoll.listener.OnLoadAdmobListener;

public final class AdmobLoadListenerStub implements OnLoadAdmobListener {
    @Override
    public void loadSucceed() {
    }

    @Override
    public void loadFailed() {
    }
}
