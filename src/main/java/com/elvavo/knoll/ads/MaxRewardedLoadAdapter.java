/*
 * Passes MAX rewarded load results on to OnLoadAdListener. AdManager.loadAd creates this adapter
 * only after MAX initialisation and passes it to MaxRewardAdManager.load.
 */
package com.elvavo.knoll.ads;

import com.elvavo.knoll.listener.OnLoadAdListener;
import com.elvavo.knoll.listener.OnLoadMaxListener;

/**
 * MAX激励广告加载适配器
 * <p>
 */
public final class MaxRewardedLoadAdapter implements OnLoadMaxListener {

    /**
     * 广告加载监听器实例
     * <p>
     */
    public final OnLoadAdListener listener;

    /**
     * 构造MAX激励广告加载适配器
     * <p>
     *
     * @param listener 广告加载事件监听器，用于处理加载成功或失败的回调
     */
    public MaxRewardedLoadAdapter(OnLoadAdListener listener) {
        this.listener = listener;
    }

    /**
     * 回调方法 - MAX激励广告加载成功
     * 当MAX激励广告加载成功时被调用，触发监听器的加载成功回调
     */
    @Override
    public final void loadSucceed() {
        // Uses the MAX-specific success method, which keeps MAX results apart from AdMob ones.
        listener.loadMaxSucceed();
    }

    /**
     * 回调方法 - MAX激励广告加载失败
     * 当MAX激励广告加载失败时被调用，触发监听器的加载失败回调
     */
    @Override
    public final void loadFailed() {
        listener.loadMaxFailed();
    }
}
