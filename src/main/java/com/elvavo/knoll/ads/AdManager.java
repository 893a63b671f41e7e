/*
 * Single entry point for two ad networks, AdMob and AppLovin MAX, addressed by int channel and
 * format codes that equal the enum ordinals. init starts each enabled SDK. When MAX finishes,
 * onMaxInitialized creates the two MAX holders. When AdMob finishes, a main-thread post preloads
 * both AdMob formats with no-op listeners. adIsReady, getAdInfo, loadAd and showAd branch on
 * channel and type, read or write static fields of the network managers, and wrap the caller's
 * listener in an adapter that maps network callbacks onto OnLoadAdListener or OnShowAdListener.
 * Until MAX setup completes, the holders are null and every MAX request acts as if no ad exists.
 */
package com.elvavo.knoll.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.google.android.gms.ads.MobileAds;
import com.elvavo.knoll.Config;
import com.elvavo.knoll.GlobalApplication;
import com.elvavo.knoll.internal.InterstitialAdCallback;
import com.elvavo.knoll.internal.AdmobInterstitialManager;
import com.elvavo.knoll.internal.AdmobRewardManager;
import com.elvavo.knoll.internal.MaxInterstitialManager;
import com.elvavo.knoll.internal.MaxRewardAdManager;
import com.elvavo.knoll.listener.OnLoadAdListener;
import com.elvavo.knoll.listener.OnShowAdListener;
import com.elvavo.knoll.utils.LogUtil;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告管理类
 */
public final class AdManager {

    /**
     * Volatile so that the double-checked creation in getInstance hands other threads a fully
     * built object.
     */
    private static volatile AdManager instance;

    /**
     * Both holders stay null until onMaxInitialized runs, and the MAX branches treat null as "SDK
     * not ready". The loaded ad objects themselves are static fields of the manager classes.
     */
    private static MaxInterstitialManager interstitialHolder;
    private static MaxRewardAdManager rewardedHolder;

    private AdManager() {
    }

    /**
     * 获取AdManager单例实例
     * 使用双重检查锁定模式确保线程安全的单例创建
     *
     * @return AdManager的唯一实例
     */
    public static AdManager getInstance() {
        if (instance == null) {
            synchronized (AdManager.class) {
                if (instance == null) {
                    instance = new AdManager();
                }
            }
        }
        return instance;
    }

    /**
     * 检查广告是否准备就绪
     *
     * @param adType 广告格式类型
     * @param channel 广告渠道来源
     * @return 广告是否已加载并准备展示
     */
    public final boolean adIsReady(int adType, int channel) {

        // adType and channel are compared with enum ordinals: channel 0 = ADMOB_AD, 1 = MAX_AD;
        // adType 0 = INTERSTITIAL_TYPE, 1 = REWARDED_TYPE. Reordering either enum changes what
        // callers' ints mean. Unmatched values give false.
        if (channel == AdChannel.ADMOB_AD.ordinal()) {
            // 检查AdMob广告是否准备就绪（加载后一小时内有效）
            if (adType == AdType.INTERSTITIAL_TYPE.ordinal()) {
                // Called only to make sure the manager exists; readiness comes from its static
                // fields. For example, an ad loaded at time t is ready at t+3,599,999 ms and not
                // ready at t+3,600,000 ms.
                AdmobInterstitialManager.getInstance();
                return AdmobInterstitialManager.interstitialAd != null
                        && new Date().getTime() - AdmobInterstitialManager.lastLoadTime < 3600000L;
            } else if (adType == AdType.REWARDED_TYPE.ordinal()) {
                // The same one-hour rule, measured from the rewarded ad's own lastLoadTime.
                AdmobRewardManager.getInstance();
                return AdmobRewardManager.rewardedAd != null
                        && new Date().getTime() - AdmobRewardManager.lastLoadTime < 3600000L;
            }
        } else if (channel == AdChannel.MAX_AD.ordinal()) {
            // 检查MAX广告是否准备就绪
            if (adType == AdType.INTERSTITIAL_TYPE.ordinal()) {
                // Before MAX initialisation this falls through to false; after it, the SDK's
                // isReady decides.
                if (interstitialHolder != null) {
                    MaxInterstitialAd interstitialAd = MaxInterstitialManager.interstitialAd;
                    return interstitialAd != null && interstitialAd.isReady();
                }
            } else if (adType == AdType.REWARDED_TYPE.ordinal()) {
                if (rewardedHolder != null) {
                    MaxRewardedAd rewardedAd = MaxRewardAdManager.rewardedAd;
                    return rewardedAd != null && rewardedAd.isReady();
                }
            }
        }

        return false;
    }

    /**
     * 获取广告信息
     *
     * @param adType 广告格式类型
     * @param channel 广告渠道来源
     * @return 包含广告详细信息的JSON字符串
     */
    public final String getAdInfo(int adType, int channel) {
        JSONObject jsonObject;

        if (channel == AdChannel.ADMOB_AD.ordinal()) {
            if (adType == AdType.INTERSTITIAL_TYPE.ordinal()) {
                AdmobInterstitialManager manager = AdmobInterstitialManager.getInstance();
                // A revenue of exactly 0.0 means no data: the method skips to the empty string at
                // the end instead of returning {"revenue":0.0}, while a revenue of 0.5 returns
                // {"revenue":0.5}.
                if (manager.revenue != 0.0f) {
                    jsonObject = new JSONObject();

                    try {
                        jsonObject.put("revenue", manager.revenue);
                    } catch (JSONException error) {
                        // A JSONException, such as one from a NaN revenue, is only printed, and
                        // the object built so far is still returned.
                        error.printStackTrace();
                    }

                    return jsonObject.toString();
                }
            } else if (adType == AdType.REWARDED_TYPE.ordinal()) {
                AdmobRewardManager manager = AdmobRewardManager.getInstance();
                if (manager.revenue != 0.0f) {
                    jsonObject = new JSONObject();

                    try {
                        jsonObject.put("revenue", manager.revenue);
                    } catch (JSONException error) {
                        error.printStackTrace();
                    }

                    return jsonObject.toString();
                }
            }
        } else if (channel == AdChannel.MAX_AD.ordinal()) {
            if (adType == AdType.INTERSTITIAL_TYPE.ordinal()) {
                MaxInterstitialManager holder = interstitialHolder;
                if (holder != null) {
                    // MAX info comes from the holder's maxAd, not from the static ad object; when
                    // maxAd is null the result is an empty string, the same as for an
                    // uninitialised SDK.
                    if (holder.maxAd != null) {
                        jsonObject = new JSONObject();

                        try {
                            jsonObject.put("unitId", holder.maxAd.getAdUnitId());
                            jsonObject.put("revenue", holder.maxAd.getRevenue());
                            jsonObject.put("creativeId", holder.maxAd.getCreativeId());
                            jsonObject.put("networkName", holder.maxAd.getNetworkName());
                            jsonObject.put("networkPlacement", holder.maxAd.getNetworkPlacement());
                            jsonObject.put("revenuePrecision", holder.maxAd.getRevenuePrecision());
                        } catch (JSONException error) {
                            error.printStackTrace();
                        }

                        return jsonObject.toString();
                    }
                    return "";
                }
            } else if (adType == AdType.REWARDED_TYPE.ordinal()) {
                // 返回激励广告的详细信息
                MaxRewardAdManager holder = rewardedHolder;
                if (holder != null) {
                    if (holder.maxAd != null) {
                        jsonObject = new JSONObject();

                        try {
                            jsonObject.put("unitId", holder.maxAd.getAdUnitId());
                            jsonObject.put("revenue", holder.maxAd.getRevenue());
                            jsonObject.put("creativeId", holder.maxAd.getCreativeId());
                            jsonObject.put("networkName", holder.maxAd.getNetworkName());
                            jsonObject.put("networkPlacement", holder.maxAd.getNetworkPlacement());
                            jsonObject.put("revenuePrecision", holder.maxAd.getRevenuePrecision());
                        } catch (JSONException error) {
                            error.printStackTrace();
                        }

                        return jsonObject.toString();
                    }
                    return "";
                }
            }
        }

        // Fallback for unknown codes, an uninitialised MAX SDK, and an AdMob revenue of zero.
        return "";
    }

    /**
     * 初始化广告SDK
     * 根据配置初始化AppLovin MAX SDK和Google AdMob SDK
     *
     * @param context 应用上下文，用于SDK初始化
     */
    public final void init(Context context) {
        // 初始化MAX广告SDK
        if (Config.isIncludeMax()) {
            // Logged before initialisation starts; the SDK reports completion later through
            // onMaxInitialized.
            LogUtil.d("Max initialized successfully");
            // 创建SDK配置并指定媒介提供商
            AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration
                    .builder(Config.getMaxSdkKey())
                    .setMediationProvider("max")
                    .build();
            // 关闭SDK详细日志输出
            AppLovinSdk.getInstance(context).getSettings().setVerboseLogging(false);
            // 初始化AppLovin SDK并设置回调
            AppLovinSdk.getInstance(context).initialize(initConfig, this::onMaxInitialized);
        }

        // 初始化AdMob广告SDK
        if (Config.isIncludeAdMob()) {
            // Logged before the SDK starts; preloading waits for the initialisation callback.
            LogUtil.d("Admob initialized successfully");
            // 在新线程中初始化Google Mobile Ads SDK
            new Thread(() -> {
                // MobileAds.initialize runs on a new thread, and its completion is posted back to
                // the main looper, so onAdmobInitialized starts its preloads on the main thread.
                MobileAds.initialize(context, initializationStatus -> {
                    // 初始化完成后在主线程中执行回调
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(() -> onAdmobInitialized(context));
                });
            }).start();
        }
    }

    /**
     * 加载广告到缓存
     *
     * @param adType   广告格式类型
     * @param channel  广告渠道来源
     * @param listener 加载结果监听器
     */
    public final void loadAd(int adType, int channel, OnLoadAdListener listener) {
        // A null listener stops the call before any load starts, so nothing is fetched.
        if (listener == null) {
            return;
        }

        if (channel == AdChannel.ADMOB_AD.ordinal()) {
            // 加载AdMob广告
            if (adType == AdType.INTERSTITIAL_TYPE.ordinal()) {
                // The caller's listener is wrapped so that AdMob success or failure reaches it as
                // loadAdmobSucceed or loadAdmobFailed.
                AdmobInterstitialManager.getInstance().load(
                        GlobalApplication.getContext(),
                        new AdmobInterstitialLoadAdapter(listener)
                );
                return;
            } else if (adType == AdType.REWARDED_TYPE.ordinal()) {
                AdmobRewardManager.getInstance().load(
                        GlobalApplication.getContext(),
                        new AdmobRewardedLoadAdapter(listener)
                );
                return;
            }
        } else if (channel == AdChannel.MAX_AD.ordinal()) {
            // 加载MAX广告
            if (adType == AdType.INTERSTITIAL_TYPE.ordinal()) {
                // MAX loads run only once the holder exists; before MAX initialisation this falls
                // through to the failure report below.
                if (interstitialHolder != null) {
                    MaxInterstitialManager.load(new MaxInterstitialLoadAdapter(listener));
                    return;
                }
            } else if (adType == AdType.REWARDED_TYPE.ordinal()) {
                if (rewardedHolder != null) {
                    MaxRewardAdManager.load(new MaxRewardedLoadAdapter(listener));
                    return;
                }
            }
        }

        // Reached for unknown codes or an uninitialised MAX SDK, and the failure callback follows
        // the channel. For example, channel 1 with adType 0 before MAX setup gets loadMaxFailed,
        // while any channel other than 1, even an invalid 7, gets loadAdmobFailed.
        if (channel == AdChannel.MAX_AD.ordinal()) {
            listener.loadMaxFailed();
        } else {
            listener.loadAdmobFailed();
        }
    }

    /**
     * 显示广告
     *
     * @param context  活动上下文，用于展示广告
     * @param adType   广告格式类型
     * @param channel  广告渠道来源
     * @param listener 广告展示监听器
     */
    public final void showAd(Activity context, int adType, int channel, OnShowAdListener listener) {
        if (channel == AdChannel.ADMOB_AD.ordinal()) {
            // 展示AdMob广告
            if (adType == AdType.INTERSTITIAL_TYPE.ordinal()) {
                AdmobInterstitialManager interstitialManager = AdmobInterstitialManager.getInstance();
                // The adapter goes into the shared static field before the readiness check, so it
                // replaces any earlier listener even when no ad is shown. If the ad is missing or
                // over an hour old, this method returns without calling the listener itself.
                AdmobInterstitialManager.interstitialListener = new AdmobInterstitialShowAdapter(listener);
                // 广告加载后一小时内有效
                if (AdmobInterstitialManager.interstitialAd != null
                        && new Date().getTime() - AdmobInterstitialManager.lastLoadTime < 3600000L) {
                    AdmobInterstitialManager.interstitialAd.show(context);
                    AdmobInterstitialManager.interstitialAd.setFullScreenContentCallback(
                            new InterstitialAdCallback(interstitialManager, context));
                }
                return;
            } else if (adType == AdType.REWARDED_TYPE.ordinal()) {
                // Passes the activity and the wrapped listener to the manager; this class does no
                // readiness check for this format.
                AdmobRewardManager.getInstance().show(
                        context,
                        new AdmobRewardedShowAdapter(listener)
                );
                return;
            }
        } else if (channel == AdChannel.MAX_AD.ordinal()) {
            // 展示MAX广告
            if (adType == AdType.INTERSTITIAL_TYPE.ordinal()) {
                if (interstitialHolder != null) {
                    // The listener is stored in the static field first, replacing the previous one
                    // even when the ad turns out not to be ready.
                    MaxInterstitialManager.adStateListener = new MaxInterstitialShowAdapter(listener);
                    MaxInterstitialAd interstitialAd = MaxInterstitialManager.interstitialAd;
                    if (interstitialAd != null && interstitialAd.isReady()) {
                        MaxInterstitialManager.interstitialAd.showAd(context);
                        return;
                    }
                }
            } else if (adType == AdType.REWARDED_TYPE.ordinal()) {
                // 设置激励回调
                if (rewardedHolder != null) {
                    // If the rewarded ad is null or not ready, nothing is shown and this method
                    // calls no listener method.
                    MaxRewardAdManager.rewardCallback = new MaxRewardedShowAdapter(listener);
                    MaxRewardedAd rewardedAd = MaxRewardAdManager.rewardedAd;
                    if (rewardedAd != null && rewardedAd.isReady()) {
                        MaxRewardAdManager.rewardedAd.showAd(context);
                    }
                }
            }
        }
    }

    /**
     * MAX SDK初始化完成后的回调处理
     * 初始化MAX广告管理器实例
     *
     * @param configuration MAX SDK配置信息
     */
    private void onMaxInitialized(AppLovinSdkConfiguration configuration) {
        // The holders get no-op load listeners; once they are assigned, the MAX branches of the
        // methods above stop failing early.
        interstitialHolder = new MaxInterstitialManager(new NoOpMaxInterstitialLoadListener());
        rewardedHolder = new MaxRewardAdManager(new NoOpMaxRewardedLoadListener());
    }

    /**
     * AdMob SDK初始化完成后的回调处理
     * 预加载AdMob插屏和激励广告
     *
     * @param context 应用上下文
     */
    private void onAdmobInitialized(Context context) {
        // 预加载AdMob插屏广告
        AdmobInterstitialManager.getInstance().load(context, new NoOpAdmobInterstitialLoadListener());
        // 预加载AdMob激励广告
        AdmobRewardManager.getInstance().load(context, new NoOpAdmobRewardedLoadListener());
    }

    /**
     * 广告来源渠道枚举
     * <p>
     * 定义支持的广告平台渠道
     */
    public enum AdChannel {
        /**
         * Google AdMob 广告平台
         */
        ADMOB_AD,
        /**
         * AppLovin MAX 广告平台
         */
        MAX_AD
    }

    /**
     * 广告格式类型枚举
     * <p>
     * 定义支持的广告格式类型
     */
    public enum AdType {
        /**
         * 插屏广告格式
         */
        INTERSTITIAL_TYPE,
        /**
         * 激励视频广告格式
         */
        REWARDED_TYPE
    }
}
