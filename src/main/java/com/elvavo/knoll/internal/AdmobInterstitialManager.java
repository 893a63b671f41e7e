/*
 * Holds the single loaded AdMob interstitial and its load state in static fields, and starts a new
 * load on request. load stores the listener, then sends a request only when AdMob is included in
 * the config, no fresh ad is held and no load is running. The result goes to
 * AdmobInterstitialCallback with this manager. InterstitialAdCallback clears interstitialAd after
 * a show and calls load again.
 */
package com.elvavo.knoll.internal;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.elvavo.knoll.Config;
import com.elvavo.knoll.ads.AdmobInterstitialShowAdapter;
import com.elvavo.knoll.listener.OnLoadAdmobListener;
import com.elvavo.knoll.utils.LogUtil;

import java.util.Date;

/**
 * 插全广告管理类
 */
public final class AdmobInterstitialManager {
    //广告插屏
    public static InterstitialAd interstitialAd;
    //广告回调
    public static AdmobInterstitialShowAdapter interstitialListener;
    //插屏广告加载回调
    public static OnLoadAdmobListener loadListener;
    //实例
    public static AdmobInterstitialManager instance = null;
    //广告加载开始时间
    public static long lastLoadTime = new Date().getTime();
    //是否在广告加载中
    public static boolean loading = false;
    public float revenue;

    /**
     * Creates the one instance lazily under a class lock; the second null check stops two racing
     * callers from both constructing it.
     */
    public static AdmobInterstitialManager getInstance() {
        if (instance == null) {
            synchronized (AdmobInterstitialManager.class) {
                if (instance == null) {
                    instance = new AdmobInterstitialManager();
                }
            }
        }
        return instance;
    }

    /**
     * @param context  上下文
     * @param listener 插全广告资源加载回调
     *                 AdMob插全广告加载
     */
    public void load(Context context, OnLoadAdmobListener listener) {
        // The listener is replaced even when one of the early returns below means no load starts.
        loadListener = listener;
        if (!Config.isIncludeAdMob()) {
            return;
        }
        // A held ad counts as fresh for 3600000 ms, one hour after lastLoadTime; within that
        // window no new request is sent.
        if (interstitialAd != null && new Date().getTime() - lastLoadTime < 3600000) {
            return;
        }
        if (loading) return;
        loading = true;
        LogUtil.d("AdmobInterstitial start load: ".concat(Config.getAdmobInterstitialAdId()));
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(context, Config.getAdmobInterstitialAdId(), adRequest, new AdmobInterstitialCallback(this));
    }

}
