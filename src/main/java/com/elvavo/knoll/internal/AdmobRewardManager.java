/*
 * Manages the single AdMob rewarded ad in static fields: load fetches one, and show plays it and
 * routes its events. load skips the request when AdMob is excluded, a held ad is under an hour old
 * or a load is already running; AdmobRewardLoadCallback receives the result. show stores the
 * listener, plays the ad only while it is fresh, and attaches RewardedAdCallback, which clears
 * rewardedAd and reloads after dismissal.
 */
package com.elvavo.knoll.internal;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.elvavo.knoll.Config;
import com.elvavo.knoll.ads.AdmobRewardedShowAdapter;
import com.elvavo.knoll.listener.OnLoadAdmobListener;
import com.elvavo.knoll.utils.LogUtil;

import java.util.Date;

/**
 * 激励广告管理类
 */
public final class AdmobRewardManager {
    /**
     * 广告激励
     */
    public static RewardedAd rewardedAd;
    //激励广告回调
    public static AdmobRewardedShowAdapter rewardListener;
    //激励广告加载回调
    public static OnLoadAdmobListener loadListener;
    //广告加载开始时间
    public static long lastLoadTime = new Date().getTime();
    //是否在广告加载中
    public static boolean loading = false;
    public float revenue;
    //实例
    public static AdmobRewardManager instance = null;

    public static AdmobRewardManager getInstance() {
        if (instance == null) {
            synchronized (AdmobRewardManager.class) {
                if (instance == null) {
                    instance = new AdmobRewardManager();
                }
            }
        }
        return instance;
    }

    /**
     * @param context  上下文
     * @param listener 激励广告资源加载回调
     *                 AdMob激励广告加载
     */
    public void load(Context context, OnLoadAdmobListener listener) {
        loadListener = listener;
        if (!Config.isIncludeAdMob()) {
            return;
        }
        // This is the same one-hour freshness window that show uses; a fresh held ad makes this
        // call a no-op.
        if (rewardedAd != null && new Date().getTime() - lastLoadTime < 3600000) {
            return;
        }
        if (loading) return;
        loading = true;
        LogUtil.d("AdmobReward start load: ".concat(Config.getAdmobRewardAdId()));
        AdRequest adRequest = new AdRequest.Builder().build();
        RewardedAd.load(context, Config.getAdmobRewardAdId(), adRequest, new AdmobRewardLoadCallback(this));
    }

    /**
     * @param rewardListener 激励广告显示结果回调
     */
    public void show(Activity activity, final AdmobRewardedShowAdapter rewardListener) {
        AdmobRewardManager.rewardListener = rewardListener;
        // With no ad, or an ad past the one-hour window, nothing is shown and no method of the
        // stored listener is called.
        if (rewardedAd != null && new Date().getTime() - lastLoadTime < 3600000) {
            rewardedAd.show(activity, AdmobRewardManager::onUserEarnedReward);
            rewardedAd.setFullScreenContentCallback(new RewardedAdCallback(this, activity));
        }
    }

    /**
     * Passed as the reward handler to show; it forwards the earned reward to the stored listener's
     * onUserRewarded and ignores the RewardItem's type and amount.
     */
    public static void onUserEarnedReward(RewardItem rewardItem) {
        // Handle the reward.
        if (rewardListener != null) {
            rewardListener.listener.onUserRewarded();
        }
    }

}
