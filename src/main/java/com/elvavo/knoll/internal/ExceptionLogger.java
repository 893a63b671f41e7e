/*
 * Logs an exception's message as an error, appended to the caller's prefix builder, which is
 * changed in place.
 */
package com.elvavo.knoll.internal;

import com.elvavo.knoll.utils.LogUtil;

public abstract class ExceptionLogger {

    public static void log(Exception e, final StringBuilder builder) {
        LogUtil.e(builder.append(e.getMessage()).toString());
    }
}
