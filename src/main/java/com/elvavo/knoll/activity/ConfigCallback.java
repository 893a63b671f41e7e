/*
 * Reports the outcome of waiting for the backend config: either ready or timed out.
 */
package com.elvavo.knoll.activity;

/**
 * ConfigWaitRunnable 的结果：配置就绪或等待超时。
 */
public interface ConfigCallback {
    void onReady();

    void onTimeout();
}
