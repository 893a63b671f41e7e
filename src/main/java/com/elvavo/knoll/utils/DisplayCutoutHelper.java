/*
 * Reads the current window's display cutout through the application context's WindowManager and
 * passes it, with the caller's orientation, to DisplayCutoutUtil to build JSON; no window manager,
 * no cutout or any thrown error gives null.
 */
package com.elvavo.knoll.utils;

import android.content.Context;
import android.view.DisplayCutout;
import android.view.WindowManager;

import org.json.JSONObject;

/**
 * 面向调用方的统一入口类。
 * 通过 WindowManager 获取 DisplayCutout 并交给 DisplayCutoutUtil 构建 JSON。
 * 无 cutout 或者拿不到值时返回 null
 */
public abstract class DisplayCutoutHelper {

    /**
     * 构建 display_cutout JSON
     */
    public static JSONObject toJson(Context context, int orientation) {
        try {
            WindowManager windowManager = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            if (windowManager == null) return null;
            DisplayCutout cutout = windowManager.getCurrentWindowMetrics().getWindowInsets().getDisplayCutout();
            if (cutout == null) return null;
            return DisplayCutoutUtil.getCutoutInfo(cutout, orientation);
        } catch (Throwable ignore) {
            // Throwable, not only Exception, is caught, so linkage errors from platform calls also
            // end as a null result.
            return null;
        }
    }
}
