package com.elvavo.knoll.ads;

import com.elvavo.knoll.listener.OnLoadAdListener;
import com.elvavo.knoll.listener.OnLoadAdmobListener;

/**
 * AdMob激励广告加载适配器
 * <p>
 * 实现OnLoadAdmobListener接口，负责将AdMob激励广告的加载回调
 * 转换为应用层统一的OnLoadAdListener回调
 * <p>
 */
public final class AdmobRewardedLoadAdapter implements OnLoadAdmobListener {

    /**
     * 广告加载监听器实例
     * <p>
     */
    public final OnLoadAdListener listener;

    /**
     * 构造AdMob激励广告加载适配器
     * <p>
     *
     * @param listener 广告加载事件监听器，用于处理加载成功或失败的回调
     */
    public AdmobRewardedLoadAdapter(OnLoadAdListener listener) {
        // AdManager.loadAd rejects a null listener before building this adapter, so on that path
        // loadSucceed and loadFailed never dereference null.
        this.listener = listener;
    }

    /**
     * 回调方法 - AdMob激励广告加载成功
     * 当AdMob激励广告加载成功时被调用，触发监听器的加载成功回调
     */
    @Override
    public final void loadSucceed() {
        // Maps the generic load success onto the AdMob-specific callback, so the app listener
        // knows the channel.
        listener.loadAdmobSucceed();
    }

    /**
     * 回调方法 - AdMob激励广告加载失败
     * 当AdMob激励广告加载失败时被调用，触发监听器的加载失败回调
     */
    @Override
    public final void loadFailed() {
        listener.loadAdmobFailed();
    }
}
