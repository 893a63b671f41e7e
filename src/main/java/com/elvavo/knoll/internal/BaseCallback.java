package com.elvavo.knoll.internal;

/**
 * 回调的公共基接口。
 */
public interface BaseCallback {
}
