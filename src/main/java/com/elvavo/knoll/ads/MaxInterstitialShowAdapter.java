/*
 * Passes MAX interstitial show events on to the app's OnShowAdListener. AdManager.showAd stores
 * each new instance in MaxInterstitialManager's static adStateListener, so the most recently
 * created adapter is the one that receives events.
 */
package com.elvavo.knoll.ads;

import com.elvavo.knoll.listener.OnShowAdListener;
import com.elvavo.knoll.listener.OnShowMaxListener;

/**
 * MAX插屏广告展示适配器
 * <p>
 */
public final class MaxInterstitialShowAdapter implements OnShowMaxListener {

    /**
     * 广告展示监听器实例
     * <p>
     */
    public final OnShowAdListener showAdListener;

    /**
     * 构造MAX插屏广告展示适配器
     * <p>
     *
     * @param showAdListener 广告展示事件监听器，用于处理广告展示、关闭和奖励回调
     */
    public MaxInterstitialShowAdapter(OnShowAdListener showAdListener) {
        this.showAdListener = showAdListener;
    }

    /**
     * 回调方法 - 用户获得奖励
     * 当用户完成特定操作并获得奖励时被调用，触发监听器的奖励获取回调
     */
    @Override
    public final void onUserRewarded() {
        // Forwarded unchanged even though the format is interstitial; whether this is ever called
        // depends on MaxInterstitialManager.
        showAdListener.onUserRewarded();
    }

    /**
     * 回调方法 - 广告展示关闭
     * 当MAX插屏广告展示完成后被关闭时被调用，触发监听器的展示关闭回调
     */
    @Override
    public final void showClosed() {
        showAdListener.showClosed();
    }

    /**
     * 回调方法 - 广告展示失败
     * 当MAX插屏广告展示时发生错误而无法正常展示时被调用，触发监听器的展示失败回调
     */
    @Override
    public final void showFailed() {
        showAdListener.showFailed();
    }
}
