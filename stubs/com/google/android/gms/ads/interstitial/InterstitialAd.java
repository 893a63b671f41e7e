// Stand-in for the Google Mobile Ads SDK's interstitial: no network; every answer is posted to the main looper.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;

public final class InterstitialAd {
    /** What one impression of this stand-in earns: 2000 micros = 0.002 of the currency unit. */
    private static final long VALUE_MICROS = 2000L;

    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;

    private InterstitialAd() {
    }

    /** Answers after this call returns: an ad, or a load error when the ad unit id is empty. */
    public static void load(Context context, String adUnitId, AdRequest request,
                            InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                callback.onAdFailedToLoad(new LoadAdError("Invalid request: empty ad unit id"));
            } else {
                callback.onAdLoaded(new InterstitialAd());
            }
        });
    }

    /** Shown (with its paid event), then dismissed; the callbacks are read when each event runs. */
    public void show(Activity activity) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (fullScreenContentCallback != null) {
                fullScreenContentCallback.onAdShowedFullScreenContent();
            }
            if (onPaidEventListener != null) {
                onPaidEventListener.onPaidEvent(new AdValue(VALUE_MICROS));
            }
        });
        main.post(() -> {
            if (fullScreenContentCallback != null) {
                fullScreenContentCallback.onAdDismissedFullScreenContent();
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }
}
