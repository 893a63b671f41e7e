package com.elvavo.knoll.internal;

import com.elvavo.knoll.listener.OnLoadAdmobListener;

/**
 * 默认无操作监听器
 */
public final class NoOpAdmobListener2 implements OnLoadAdmobListener {
    @Override
    public void loadSucceed() {
        // 空实现
    }

    @Override
    public void loadFailed() {
        // 空实现
    }
}
