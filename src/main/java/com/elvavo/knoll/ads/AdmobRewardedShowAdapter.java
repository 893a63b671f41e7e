package com.elvavo.knoll.ads;

import com.elvavo.knoll.listener.OnShowAdListener;
import com.elvavo.knoll.listener.OnShowAdmobListener;

/**
 * AdMob激励广告展示适配器
 * <p>
 * 实现OnShowAdmobListener接口，负责将AdMob激励广告的展示回调
 * 转换为应用层统一的OnShowAdListener回调
 * <p>
 */
public final class AdmobRewardedShowAdapter implements OnShowAdmobListener {

    /**
     * 广告展示监听器实例
     * <p>
     */
    public final OnShowAdListener listener;


    /**
     * 构造AdMob激励广告展示适配器
     * <p>
     *
     * @param listener 广告展示事件监听器，用于处理广告展示、关闭和奖励回调
     */
    public AdmobRewardedShowAdapter(OnShowAdListener listener) {
        // Must be non-null. AdManager.showAd passes its listener through unchecked, and every
        // callback here dereferences it.
        this.listener = listener;
    }

    /**
     * 回调方法 - 用户获得奖励
     * 当用户完成特定操作并获得奖励时被调用，触发监听器的奖励获取回调
     */
    @Override
    public final void onUserRewarded() {
        // The reward is forwarded as is; this adapter does no checking or deduplication of
        // repeated reward calls.
        listener.onUserRewarded();
    }

    /**
     * 回调方法 - 广告展示关闭
     * 当AdMob激励广告展示完成后被关闭时被调用，触发监听器的展示关闭回调
     */
    @Override
    public final void showClosed() {
        listener.showClosed();
    }

    /**
     * 回调方法 - 广告展示失败
     * 当AdMob激励广告展示时发生错误而无法正常展示时被调用，触发监听器的展示失败回调
     */
    @Override
    public final void showFailed() {
        listener.showFailed();
    }
}
