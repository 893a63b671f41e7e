/*
 * Static timestamp helpers for the SDK initialization logs; the class is abstract only to hold
 * them.
 */
package com.elvavo.knoll.internal;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SDK 初始化日志用的时间戳。
 */
public abstract class TimeFormatter {

    /** 当前时间毫秒数 */
    public static long currentTime() {
        return System.currentTimeMillis();
    }

    /** 当前时间，格式 yyyy-MM-dd HH:mm:ss.SSS */
    public static String getFormattedTime() {
        // A new SimpleDateFormat is made on every call, so no instance of that non-thread-safe
        // class is shared between threads. Locale.US keeps the digits ASCII whatever the device
        // locale.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }
}
