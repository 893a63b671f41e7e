/*
 * Writes app log lines to Logcat under one tag, and only when Config reports debug mode or log
 * output as on. Each message gets a prefix naming the simple class, method and line of the code
 * that called d, e or w, taken from the current thread's stack, and long messages are printed in
 * chunks.
 */
package com.elvavo.knoll.utils;

import android.text.TextUtils;
import android.util.Log;

import com.elvavo.knoll.Config;

/**
 * <p>
 * 框架日志打印措施， 日志统一打印最好使用这个，不要用其他打印方式
 *
 */
public class LogUtil
{


    private static final String TAG = "MyLog";

    public static void d(String msg) {
        if (Config.isDebugMode() || Config.isOpenLog()) {
            String logMessage = buildMessage(msg, true);
            // Logcat cuts off very long entries, so the text goes out in 3500-character slices; an
            // 8000-character message prints as 3500, 3500 and 1000 characters.
            int maxLogLength = 3500;
            if (!TextUtils.isEmpty(logMessage)) {
                for (int i = 0; i < logMessage.length(); i += maxLogLength) {
                    int end = Math.min(logMessage.length(), i + maxLogLength);
                    Log.d(TAG, logMessage.substring(i, end));
                }
            }
        }
    }

    public static void e(String msg) {
        if (Config.isDebugMode() || Config.isOpenLog()) {
            String logMessage = buildMessage(msg, true);
            int maxLogLength = 3500;
            if (!TextUtils.isEmpty(logMessage)) {
                for (int i = 0; i < logMessage.length(); i += maxLogLength) {
                    int end = Math.min(logMessage.length(), i + maxLogLength);
                    Log.e(TAG, logMessage.substring(i, end));
                }
            }
        }
    }

    private static String buildMessage(String msg, boolean isDebug) {
        // isDebug only picks the prefix text: d and both e overloads pass true, while w passes
        // false and its lines start straight with the caller tag.
        String caller = isDebug ? "主动打印的日志: " : "";
        try {
            StackTraceElement[] stack = Thread.currentThread().getStackTrace();
            // Index 4 is the caller of d()/e()/w(), Index 3 would be d()/e()
            StackTraceElement caller_frame = stack[4];
            String fullClassName = caller_frame.getClassName();
            String className = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
            String methodName = caller_frame.getMethodName();
            int lineNumber = caller_frame.getLineNumber();
            caller = caller + "[" + className + "." + methodName + "]" + "[Line:" + lineNumber + "]" + "=>";
        } catch (Exception e) {
            Log.e(TAG, "Failed to generate log message", e);
            // An empty result makes d, e and w print nothing and makes the Throwable overload of e
            // fall back to a fixed text.
            return "";
        }

        return caller + msg;
    }

    public static void w(String msg) {
        if (Config.isDebugMode() || Config.isOpenLog()) {
            String logMessage = buildMessage(msg, false);
            int maxLogLength = 3500;
            if (!TextUtils.isEmpty(logMessage)) {
                for (int i = 0; i < logMessage.length(); i += maxLogLength) {
                    int end = Math.min(logMessage.length(), i + maxLogLength);
                    Log.w(TAG, logMessage.substring(i, end));
                }
            }
        }
    }

    public static void e(String msg, Throwable tr) {
        if (Config.isDebugMode() || Config.isOpenLog()) {
            String logMessage = buildMessage(msg, true);
            if (TextUtils.isEmpty(logMessage)) {
                logMessage = "Unexpected error";
            }
            // This overload prints in one call without chunking, and Log appends the Throwable's
            // stack trace.
            Log.e(TAG, logMessage, tr);
        }
    }
}
