/*
 * An OnLoadMaxListener whose success and failure callbacks both do nothing.
 */
package com.elvavo.knoll.internal;

import com.elvavo.knoll.listener.OnLoadMaxListener;

public final class NoopLoadListener implements OnLoadMaxListener {

    @Override
    public void loadSucceed() {}

    @Override
    public void loadFailed() {}

}
