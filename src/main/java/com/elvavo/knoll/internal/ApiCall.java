/*
 * One deferred request that returns an ApiResponse and may throw IOException.
 */
package com.elvavo.knoll.internal;

import com.elvavo.knoll.bean.ApiResponse;

import java.io.IOException;

public interface ApiCall {
    ApiResponse run() throws IOException;
}
