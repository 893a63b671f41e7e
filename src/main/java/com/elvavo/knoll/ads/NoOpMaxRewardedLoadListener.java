package com.elvavo.knoll.ads;

import com.elvavo.knoll.listener.OnLoadMaxListener;

/**
 * MAX激励广告空加载监听器实现
 *
 * 提供OnLoadMaxListener接口的空操作实现，
 * 用于作为默认的加载监听器
 */
public final class NoOpMaxRewardedLoadListener implements OnLoadMaxListener {

    /**
     * 广告加载成功回调的空实现
     * 不执行任何操作
     */
    @Override
    public final void loadSucceed() {
        // no-op
        // 空操作实现，无需执行任何逻辑
    }

    /**
     * 广告加载失败回调的空实现
     * 不执行任何操作
     */
    @Override
    public final void loadFailed() {
        // no-op
        // 空操作实现，无需执行任何逻辑
    }
}
