package com.elvavo.knoll.ads;

import com.elvavo.knoll.listener.OnLoadAdListener;
import com.elvavo.knoll.listener.OnLoadAdmobListener;

/**
 * AdMob插屏广告加载适配器
 * <p>
 * 实现OnLoadAdmobListener接口，负责将AdMob插屏广告的加载回调
 * 转换为应用层统一的OnLoadAdListener回调
 * <p>
 */
public final class AdmobInterstitialLoadAdapter implements OnLoadAdmobListener {

    /**
     * 广告加载监听器实例
     * <p>
     */
    public final OnLoadAdListener listener;

    /**
     * 构造AdMob插屏广告加载适配器
     * <p>
     *
     * @param listener 广告加载事件监听器，用于处理加载成功或失败的回调
     */
    public AdmobInterstitialLoadAdapter(OnLoadAdListener listener) {
        // AdManager.loadAd rejects a null listener before building this adapter, so on that path
        // this field is never null.
        this.listener = listener;
    }

    /**
     * 回调方法 - AdMob广告加载成功
     * 当AdMob插屏广告加载成功时被调用，触发监听器的加载成功回调
     */
    @Override
    public final void loadSucceed() {
        // Maps onto the AdMob-specific success method. The rewarded adapter uses the same one, so
        // the format is not distinguished.
        listener.loadAdmobSucceed();
    }

    /**
     * 回调方法 - AdMob广告加载失败
     * 当AdMob插屏广告加载失败时被调用，触发监听器的加载失败回调
     */
    @Override
    public final void loadFailed() {
        listener.loadAdmobFailed();
    }
}
