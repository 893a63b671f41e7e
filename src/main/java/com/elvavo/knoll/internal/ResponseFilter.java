/*
 * Predicate deciding whether an ApiResponse meets some condition.
 */
package com.elvavo.knoll.internal;

import com.elvavo.knoll.bean.ApiResponse;

@FunctionalInterface
public interface ResponseFilter {
    boolean matches(ApiResponse response);
}
