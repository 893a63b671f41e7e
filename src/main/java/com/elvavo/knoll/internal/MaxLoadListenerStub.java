/*
 * MAX load listener whose success and failure callbacks are both empty, so load results are
 * discarded.
 */
package com.elvavo.knoll.internal;

import com.elvavo.knoll.listener.OnLoadMaxListener;

public final class MaxLoadListenerStub implements OnLoadMaxListener {
    @Override
    public void loadSucceed() {
    }

    @Override
    public void loadFailed() {
    }
}
