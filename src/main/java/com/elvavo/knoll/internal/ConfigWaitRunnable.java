/*
 * Polls on the main handler every 500 ms until GlobalApplication reports the configuration loaded,
 * then calls onReady. After 120 failed checks it marks the configuration loaded anyway and calls
 * onTimeout instead.
 */
package com.elvavo.knoll.internal;

import com.elvavo.knoll.GlobalApplication;
import com.elvavo.knoll.activity.ConfigCallback;
import com.elvavo.knoll.utils.LogUtil;

public final class ConfigWaitRunnable implements Runnable {
    public final MainHandlerHolder host;
    public final ConfigCallback callback;
    /**
     * Counts checks that found the configuration not yet loaded; it is never reset, so one
     * instance serves a single wait.
     */
    public int retryCount = 0;

    public ConfigWaitRunnable(MainHandlerHolder host, ConfigCallback callback) {
        this.host = host;
        this.callback = callback;
    }

    @Override
    public void run() {
        if (GlobalApplication.isConfigLoaded()) {
            LogUtil.d("配置等待成功，重试次数: " + retryCount);
            callback.onReady();
            return;
        }
        retryCount++;
        // 120 checks spaced 500 ms apart give the 60 second limit, and forcing the loaded flag
        // makes later waits call onReady on their first check.
        if (retryCount >= 120) { // 最多等待60秒
            GlobalApplication.setConfigLoaded(true);
            LogUtil.e("配置等待超时，跳过等待配置加载，retryCount=" + retryCount);
            callback.onTimeout();
            return;
        }
        host.mainHandler.postDelayed(this, 500);
    }
}
