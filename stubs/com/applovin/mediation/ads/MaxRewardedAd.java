// Stand-in for AppLovin MAX's rewarded ad: see FullscreenAd; the reward is posted between displayed and hidden.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

public final class MaxRewardedAd extends FullscreenAd {
    private MaxRewardedAdListener rewardedListener;

    private MaxRewardedAd(String adUnitId) {
        super(adUnitId);
    }

    public static MaxRewardedAd getInstance(String adUnitId) {
        // This stub makes a new object on each call, unlike MAX, which keeps one instance per ad
        // unit id.
        return new MaxRewardedAd(adUnitId);
    }

    public void setListener(MaxRewardedAdListener listener) {
        this.listener = listener;
        this.rewardedListener = listener;
    }

    @Override
    double revenue() {
        return 0.005;
    }

    @Override
    void postReward(MaxAd ad) {
        main.post(() -> rewardedListener.onUserRewarded(ad, new MaxReward() {
        }));
    }
}
