/*
 * Loads and tracks a single AppLovin MAX interstitial kept in static state that every caller
 * shares. The static load either creates the first manager, whose constructor builds the ad,
 * registers itself for ad and revenue events and calls load again, or starts a load when MAX is
 * enabled, nothing is loading and no ad is ready. Callbacks clear the loading flag, forward
 * results to the static load listener or show-state adapter, restore full screen after a show
 * ends, and retry failed loads with exponential backoff.
 */
package com.elvavo.knoll.internal;

import android.os.Handler;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.elvavo.knoll.Config;
import com.elvavo.knoll.ads.MaxInterstitialShowAdapter;
import com.elvavo.knoll.activity.WebViewActivity;
import com.elvavo.knoll.listener.OnLoadMaxListener;
import com.elvavo.knoll.utils.AppUtil;
import com.elvavo.knoll.utils.LogUtil;

import java.util.concurrent.TimeUnit;

/**
 * MAX 插屏广告管理器
 *
 */
public final class MaxInterstitialManager implements MaxAdListener, MaxAdRevenueListener {
    /** 执行广告加载。 */
    public static MaxInterstitialAd interstitialAd;
    /** 记录是否正在执行相应广告的加载。 */
    public static boolean loading;
    /** 最近一次产生收益的广告 */
    public MaxAd maxAd;
    /** 再加载统计 */
    public int retryCount;

    /**
     * Static, so show callbacks report to whichever adapter was set last.
     */
    public static MaxInterstitialShowAdapter adStateListener; // 定义广告状态监听器

    /**
     * Loading is reset first so the nested load call is not skipped as already in progress; that
     * call finds the ad already built and goes straight to the load check.
     */
    public MaxInterstitialManager(OnLoadMaxListener listener) {
        loading = false;
        this.interstitialAd = new MaxInterstitialAd(Config.getMaxInterstitialAdId());
        this.interstitialAd.setListener(this);
        this.interstitialAd.setRevenueListener(this);
        load(listener);
    }

    public static void load(OnLoadMaxListener listener) {
        // The listener is stored before any check, so it replaces the previous one even when no
        // load starts.
        loadListener = listener;
        // 当前实例为空，则执行对象的创建
        if (interstitialAd == null) {
            new MaxInterstitialManager(listener);
            return;
        }

        // 执行判断是否需要加载，需要条件：
        // 当前配置指定加载相应类型的广告
        // 当前并非正在加载相应类型的广告
        // 当前相应类型的加载实例中没有可供展示的广告
        if (Config.isIncludeMax()
                && !loading
                && !interstitialAd.isReady()) {
            LogUtil.d("MaxInterstitial start load...");
            // 设置状态
            loading = true;
            // 执行广告加载
            interstitialAd.loadAd();
        }
    }

    // ---------------插屏加载广告的监听-----------------------------------------

    public static OnLoadMaxListener loadListener;

    // 广告被点击
    @Override
    public void onAdClicked(MaxAd ad) {
        LogUtil.d("MaxInterstitial onAdClicked");
    }

    // 显示时出错
    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        LogUtil.d("MaxInterstitial onAdDisplayFailed：" + error.getCode() + " " + error.getMessage());
        if (adStateListener != null) {
            // showAdListener is read without a null check, so any adapter set here must have one.
            adStateListener.showAdListener.showFailed();
        }

        if (WebViewActivity.getContext() != null) {
            AppUtil.setFullScreen(WebViewActivity.getContext()); // 设置全屏显示
        }
        // 预加载广告
        // This reload installs a stub listener, replacing whatever listener the original caller
        // set.
        load(new MaxLoadListenerStub());
    }

    // 显示了广告
    @Override
    public void onAdDisplayed(MaxAd ad) {
        LogUtil.d("MaxInterstitial onAdDisplayed");
    }

    // 隐藏了广告
    @Override
    public void onAdHidden(MaxAd ad) {
        // Closing restores full screen and starts the next preload so an ad can be ready for the
        // next show.
        LogUtil.d("MaxInterstitial onAdHidden");
        if (adStateListener != null) {
            adStateListener.showAdListener.showClosed();
        }

        if (WebViewActivity.getContext() != null) {
            AppUtil.setFullScreen(WebViewActivity.getContext()); // 设置全屏显示
        }
        // 预加载广告
        // This reload also replaces the caller's listener, here with a no-op one.
        load(new NoOpMaxLoadListener());
    }

    // 加载插屏广告失败
    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        LogUtil.d("MaxInterstitial onAdLoadFailed:" + error.getCode() + " " + error.getMessage());
        // The caller hears of the failure now; the scheduled retry reports its own result later to
        // whatever listener is stored then.
        if (loadListener != null) {
            loadListener.loadFailed();
        }

        // 对相应广告类型实例标准是否正在加载的布尔值设置为 false
        loading = false;
        // ++再加载次数
        retryCount += 1;

        // 延时再加载该广告，等待秒数为 2 的 n 次方（n = retryCount），
        // 但至多 2 ^ 6 = 64 秒，之后无论再失败多少次都按此执行
        long delay = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryCount)));

        // 延时消息队列
        Handler handler = new Handler();

        // 请求
        handler.postDelayed(() -> {
            // The retry sets loading itself because it calls loadAd directly rather than through
            // load. The no-argument Handler posts to the looper of the thread running this
            // callback. Delay example: retryCount 1 waits 2 s, 3 waits 8 s, and 6 or more waits 64
            // s.
            loading = true;
            interstitialAd.loadAd();
        }, delay);
    }

    // 加载插屏广告成功
    @Override
    public void onAdLoaded(MaxAd ad) {
        LogUtil.d("MaxInterstitial onAdLoaded");
        if (loadListener != null) {
            // Resetting retryCount makes the next failure wait 2 seconds again.
            loadListener.loadSucceed();
        }
        // 因为已成功所以加载次数置零
        retryCount = 0;
        // 设置未加载状态
        loading = false;
    }

    // ----------- 插屏广告收益的监听 -----------------------

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        // Only the latest revenue event is kept; each call overwrites the previous ad.
        this.maxAd = ad;
    }
}
