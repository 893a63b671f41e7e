/*
 * Load listener that ignores both results, for reloads nobody waits on.
 */
package com.elvavo.knoll.internal;

import com.elvavo.knoll.listener.OnLoadMaxListener;

public final class NoOpMaxLoadListener implements OnLoadMaxListener {
    @Override
    public void loadSucceed() {
    }

    @Override
    public void loadFailed() {
    }
}
