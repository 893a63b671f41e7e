/*
 * Shows short toasts with the application context, posting to the main thread when called from
 * another thread; debug shows them only in Config's debug mode, release always.
 */
package com.elvavo.knoll.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elvavo.knoll.Config;

/**
 * Toast 提示工具类
 */
public class ToastUtil {

    /**
     * Bound to the main looper, so posted toasts run on the UI thread.
     */
    private final static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * <pre>
     * 使用app提示方法,最好在主线程使用
     * </pre>
     */
    public static void release(@Nullable Context context, @NonNull String msg) {
        showToast(context, msg);
    }

    /**
     * <pre>
     * Toast debug 显示
     * </pre>
     */
    public static void debug(@Nullable Context context, @NonNull String msg) {
        if (Config.isDebugMode()) {
            showToast(context, msg);
        }
    }

    private static void showToast(@Nullable Context context, @NonNull String msg) {
        // A null context silently shows nothing.
        if (context == null) return;
        
        // The application context keeps the toast from holding on to a short-lived activity.
        Context applicationContext = context.getApplicationContext();
        // show toast
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show();
        } else {
            mainHandler.post(() -> Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show());
        }
    }
}
