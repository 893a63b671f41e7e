/*
 * Reports the outcome of fetching attribution: onSuccess carries the platform ids, and onFailure
 * carries nothing.
 */
package com.elvavo.knoll.activity;

import com.elvavo.knoll.internal.BaseCallback;
import com.elvavo.knoll.internal.PlatformIds;

/**
 * AttributionDataFetcher 的结果回调。
 */
public interface AttributionCallback extends BaseCallback {
    void onSuccess(PlatformIds platformIds);

    void onFailure();
}
