// Stand-in for AppLovin MAX: the load and show shared by the full-screen ad stand-ins; no network, answers posted to the main looper.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;

abstract class FullscreenAd {
    private static int loads;

    final String adUnitId;
    final Handler main = new Handler(Looper.getMainLooper());
    MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd loadedAd;

    FullscreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** What one impression of this format earns, in the currency unit. */
    abstract double revenue();

    /** Called between displayed and hidden; a rewarded ad posts its reward here. */
    void postReward(MaxAd ad) {
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public boolean isReady() {
        return loadedAd != null;
    }

    /** Answers after this call returns: loaded, or failed when the ad unit id is empty. */
    public void loadAd() {
        main.post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                listener.onAdLoadFailed(adUnitId, error(-1, "empty ad unit id"));
                return;
            }
            loadedAd = newAd("creative-" + (++loads));
            listener.onAdLoaded(loadedAd);
        });
    }

    /** Displayed (with its revenue), then hidden, each posted; a shown ad is used up. */
    public void showAd(Activity activity) {
        MaxAd ad = loadedAd;
        loadedAd = null;
        if (ad == null) {
            main.post(() -> listener.onAdDisplayFailed(null, error(-2, "no ad is ready")));
            return;
        }
        main.post(() -> {
            listener.onAdDisplayed(ad);
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
        });
        postReward(ad);
        main.post(() -> listener.onAdHidden(ad));
    }

    private MaxAd newAd(String creativeId) {
        double revenue = revenue();
        return new MaxAd() {
            @Override
            public String getAdUnitId() {
                return adUnitId;
            }

            @Override
            public double getRevenue() {
                return revenue;
            }

            @Override
            public String getCreativeId() {
                return creativeId;
            }

            @Override
            public String getNetworkName() {
                return "stand-in";
            }

            @Override
            public String getNetworkPlacement() {
                return adUnitId;
            }

            @Override
            public String getRevenuePrecision() {
                return "exact";
            }
        };
    }

    private static MaxError error(int code, String message) {
        return new MaxError() {
            @Override
            public int getCode() {
                return code;
            }

            @Override
            public String getMessage() {
                return message;
            }
        };
    }
}
