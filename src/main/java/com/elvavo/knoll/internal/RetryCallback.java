/*
 * Receives a polling outcome: the matching response, or a bare failure.
 */
package com.elvavo.knoll.internal;

import com.elvavo.knoll.bean.ApiResponse;

public interface RetryCallback {
    void onSuccess(ApiResponse response);
    void onFailure();
}
