// Stand-in for AppLovin MAX's interstitial: see FullscreenAd.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAdListener;

public final class MaxInterstitialAd extends FullscreenAd {

    public MaxInterstitialAd(String adUnitId) {
        super(adUnitId);
    }

    public void setListener(MaxAdListener listener) {
        this.listener = listener;
    }

    @Override
    double revenue() {
        // This revenue is fixed, unlike MAX, which reports each ad's own revenue.
        return 0.002;
    }
}
