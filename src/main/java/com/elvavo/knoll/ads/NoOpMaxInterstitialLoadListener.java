/*
 * Load listener that ignores both results; AdManager gives one to the MAX interstitial holder
 * during initialisation.
 */
package com.elvavo.knoll.ads;

import com.elvavo.knoll.listener.OnLoadMaxListener;

public final class NoOpMaxInterstitialLoadListener implements OnLoadMaxListener {
    @Override
    public final void loadSucceed() {
        // no-op
    }

    @Override
    public final void loadFailed() {
        // no-op
    }
}
