/*
 * Drives loading of one AppLovin MAX rewarded ad kept in static fields and forwards its lifecycle
 * to listeners. The first load() call constructs the manager, which fetches the ad for the
 * configured unit, registers itself as ad and revenue listener and calls load() again. Load
 * results go to the static loadListener and show results go to rewardCallback's listener. After
 * the ad is hidden or fails to display, another load starts with a listener that ignores the
 * result.
 */
package com.elvavo.knoll.internal;

import android.os.Handler;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.elvavo.knoll.Config;
import com.elvavo.knoll.ads.MaxRewardedShowAdapter;
import com.elvavo.knoll.activity.WebViewActivity;
import com.elvavo.knoll.listener.OnLoadMaxListener;
import com.elvavo.knoll.utils.AppUtil;
import com.elvavo.knoll.utils.LogUtil;

import java.util.concurrent.TimeUnit;

public final class MaxRewardAdManager implements MaxRewardedAdListener, MaxAdRevenueListener {
    /**
     * Consecutive failed loads; reset to 0 on success and used for the retry delay.
     */
    public int retryAttempt;
    public static OnLoadMaxListener loadListener;
    public static boolean loading = false;
    public static MaxRewardedAd rewardedAd;
    public static MaxRewardedShowAdapter rewardCallback;
    public MaxAd maxAd;

    public MaxRewardAdManager(OnLoadMaxListener listener) {
        loading = false;
        rewardedAd = MaxRewardedAd.getInstance(Config.getMaxRewardAdId());
        rewardedAd.setListener(this);
        rewardedAd.setRevenueListener(this);
        load(listener);
    }

    public static void load(OnLoadMaxListener listener) {
        loadListener = listener;
        // On the first call, constructing the manager sets rewardedAd and re-enters load() with
        // the same listener, so the checks below run there.
        if(rewardedAd == null) {
            new MaxRewardAdManager(listener);
            return;
        }
        if (!Config.isIncludeMax()) {
            return;
        }
        // An in-flight load or a ready ad makes this call a no-op, so an unused ad is never
        // reloaded.
        if (loading) {
            return;
        }
        if (rewardedAd.isReady()) {
            return;
        }
        LogUtil.d( "MaxRewarded start load...");
        loading = true;
        rewardedAd.loadAd();
    }

    @Override
    public void onAdLoaded(final MaxAd ad) {
        // Rewarded ad is ready to be shown. rewardedAd.isReady() will now return 'true'

        LogUtil.d( "MaxRewarded onAdLoaded");
        if (loadListener != null) {
            loadListener.loadSucceed();
        }

        // Reset retry attempt
        retryAttempt = 0;
        loading = false;
    }

    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        LogUtil.d( "MaxRewarded onAdLoadFailed:" + error.getCode() + " " + error.getMessage());
        // Rewarded ad failed to load.
        // Retry with exponentially higher delays up to a maximum delay
        if (loadListener != null) {
            loadListener.loadFailed();
        }
        loading = false;
        int attempt = ++retryAttempt;

        // The delay doubles per failure and caps at 2^6 seconds: attempt 1 waits 2 s, attempt 3
        // waits 8 s, attempt 7 or later waits 64 s.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, attempt)));
        // The retry calls loadAd directly, skipping the checks in load(); new Handler() binds to
        // the looper of the thread running this callback.
        new Handler().postDelayed(() -> {
            loading = true;
            rewardedAd.loadAd();
        }, delayMillis);
    }

    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
        LogUtil.d( "MaxRewarded onAdDisplayFailed:" + error.getCode() + " " + error.getMessage());
        // Rewarded ad failed to display. Load the next ad.
        if (rewardCallback != null) {
            rewardCallback.listener.showFailed();
        }

        if(WebViewActivity.getContext() != null) {
            AppUtil.setFullScreen(WebViewActivity.getContext());
        }

        load(new NoopLoadListener());
    }

    @Override
    public void onAdDisplayed(final MaxAd ad) {
        LogUtil.d( "MaxRewarded onAdDisplayed");
    }

    @Override
    public void onAdClicked(final MaxAd ad) {
        LogUtil.d( "MaxRewarded onAdClicked");
    }

    @Override
    public void onAdHidden(final MaxAd ad) {
        LogUtil.d( "MaxRewarded onAdHidden");
        // rewardedAd ad is hidden. Pre-load the next ad
        if (rewardCallback != null) {
            rewardCallback.listener.showClosed();
        }

        if(WebViewActivity.getContext() != null) {
            AppUtil.setFullScreen(WebViewActivity.getContext());
        }

        load(new NoOpMaxLoadListener());
    }

    @Override
    public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
        LogUtil.d( "MaxRewarded onUserRewarded");
        // Rewarded ad was displayed and user should receive the reward
        if (rewardCallback != null) {
            rewardCallback.listener.onUserRewarded();
        }
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        maxAd = ad;
    }
}
