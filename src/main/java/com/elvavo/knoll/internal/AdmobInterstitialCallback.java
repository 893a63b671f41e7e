/*
 * Receives the result of an AdMob interstitial load and writes it into the static fields of
 * AdmobInterstitialManager: the loaded ad or null, the loading flag, and on success the load time.
 * After updating that shared state it notifies the manager's static load listener, if one is set,
 * so the listener sees the new state. A successful load also attaches a paid-event listener that
 * stores revenue on the manager instance given to the constructor.
 */
package com.elvavo.knoll.internal;

import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.elvavo.knoll.utils.LogUtil;

import java.util.Date;

/** AdMob 插屏加载回调 —— 更新 {@link AdmobInterstitialManager} 状态并转发 onAdLoaded / onAdFailedToLoad。 */
public final class AdmobInterstitialCallback extends InterstitialAdLoadCallback {
    /**
     * Instance whose revenue field receives paid-event values; all other state written here is
     * static on the manager class.
     */
    public final AdmobInterstitialManager manager;

    public AdmobInterstitialCallback(AdmobInterstitialManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        LogUtil.d("AdmobInterstitial onAdFailedToLoad:" + error.getMessage());
        // The ad and loading flag are cleared before the listener runs, so a listener that starts
        // a new load is not blocked by a stale loading flag.
        AdmobInterstitialManager.interstitialAd = null;
        AdmobInterstitialManager.loading = false;
        if (AdmobInterstitialManager.loadListener != null) {
            AdmobInterstitialManager.loadListener.loadFailed();
        }
    }

    @Override
    public void onAdLoaded(InterstitialAd interstitialAd) {
        AdmobInterstitialManager.interstitialAd = interstitialAd;
        AdmobInterstitialManager.loading = false;
        // Epoch milliseconds of this successful load.
        AdmobInterstitialManager.lastLoadTime = new Date().getTime();
        LogUtil.d("AdmobInterstitial onAdLoaded.");
        if (AdmobInterstitialManager.loadListener != null) {
            AdmobInterstitialManager.loadListener.loadSucceed();
        }
        // 记录收益（微单位换算为货币单位）
        interstitialAd.setOnPaidEventListener(adValue -> manager.revenue = adValue.getValueMicros() / 1000000f);
    }
}
