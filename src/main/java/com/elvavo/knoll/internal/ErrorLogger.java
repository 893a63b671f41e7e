/*
 * Logs an error by appending the throwable's message to the caller's builder, which stays modified
 * afterwards.
 */
package com.elvavo.knoll.internal;

import com.elvavo.knoll.utils.LogUtil;

public abstract class ErrorLogger {

    public static void log(Throwable t, StringBuilder sb) {
        LogUtil.e(sb.append(t.getMessage()).toString());
    }
}
