/*
 * Receives the outcome of a rewarded-ad load and writes it into AdmobRewardManager's static state:
 * the ad or null, the cleared loading flag and, on success, the load time in epoch milliseconds.
 * It then notifies the static load listener if one is set. On success it also hooks paid events so
 * this instance's manager records revenue.
 */
package com.elvavo.knoll.internal;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.elvavo.knoll.listener.OnLoadAdmobListener;
import com.elvavo.knoll.utils.LogUtil;

import java.util.Date;

public final class AdmobRewardLoadCallback extends RewardedAdLoadCallback {
    public final AdmobRewardManager manager;

    public AdmobRewardLoadCallback(AdmobRewardManager manager) {
        this.manager = manager;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        AdmobRewardManager.rewardedAd = null;
        AdmobRewardManager.loading = false;
        LogUtil.d("AdmobReward onAdFailedToLoad:" + loadAdError.getMessage());

        OnLoadAdmobListener loadListener = AdmobRewardManager.loadListener;
        if (loadListener != null) {
            loadListener.loadFailed();
        }
    }

    @Override
    public void onAdLoaded(RewardedAd rewardedAd) {
        AdmobRewardManager.rewardedAd = rewardedAd;
        AdmobRewardManager.loading = false;
        AdmobRewardManager.lastLoadTime = new Date().getTime();
        LogUtil.d("AdmobReward onAdLoaded.");
        OnLoadAdmobListener loadListener = AdmobRewardManager.loadListener;
        if (loadListener != null) {
            loadListener.loadSucceed();
        }
        // Micros are millionths of a currency unit, so 1,500,000 micros is stored as revenue 1.5.
        rewardedAd.setOnPaidEventListener(adValue -> manager.revenue = adValue.getValueMicros()/1000000f);
    }
}
