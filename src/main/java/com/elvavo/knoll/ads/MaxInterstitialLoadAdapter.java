/*
 * Passes MAX interstitial load results on to the app's OnLoadAdListener. AdManager.loadAd wraps
 * the caller's listener in this adapter and hands it to MaxInterstitialManager.load, which reports
 * back through loadSucceed or loadFailed.
 */
package com.elvavo.knoll.ads;

import com.elvavo.knoll.listener.OnLoadAdListener;
import com.elvavo.knoll.listener.OnLoadMaxListener;

/**
 * MAX插屏广告加载适配器
 * <p>
 */
public final class MaxInterstitialLoadAdapter implements OnLoadMaxListener {

    /**
     * 广告加载监听器实例
     * <p>
     */
    public final OnLoadAdListener listener;

    /**
     * 构造MAX插屏广告加载适配器
     * <p>
     *
     * @param listener 广告加载事件监听器，用于处理加载成功或失败的回调
     */
    public MaxInterstitialLoadAdapter(OnLoadAdListener listener) {
        this.listener = listener;
    }

    /**
     * 回调方法 - MAX广告加载成功
     * 当MAX插屏广告加载成功时被调用，触发监听器的加载成功回调
     */
    @Override
    public final void loadSucceed() {
        // Calls the MAX-specific method, so the caller can tell a MAX result from an AdMob one.
        listener.loadMaxSucceed();
    }

    /**
     * 回调方法 - MAX广告加载失败
     * 当MAX插屏广告加载失败时被调用，触发监听器的加载失败回调
     */
    @Override
    public final void loadFailed() {
        listener.loadMaxFailed();
    }
}
