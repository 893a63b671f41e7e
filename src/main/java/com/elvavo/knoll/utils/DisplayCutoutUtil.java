/*
 * Reads the display cutout of an activity's window and turns it into a JSON object with the safe
 * inset on each side, the cutout's bounding rectangles and a type worked out from that geometry
 * for the given orientation. The activity overload walks window, decor view and root insets down
 * to the cutout, then hands it to the second overload, which builds the object; both swallow any
 * exception.
 */
package com.elvavo.knoll.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowInsets;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class DisplayCutoutUtil {
    public static JSONObject getCutoutInfo(Activity activity, int orientation) {
        try {
            // Any missing link in this chain (no window, a view not yet attached so no root
            // insets, or no cutout) yields null rather than an exception.
            View decorView = activity.getWindow() != null ? activity.getWindow().getDecorView() : null;
            WindowInsets windowInsets = decorView != null ? decorView.getRootWindowInsets() : null;
            DisplayCutout displayCutout = windowInsets != null ? windowInsets.getDisplayCutout() : null;
            if (displayCutout == null) {
                return null;
            }
            return getCutoutInfo(displayCutout, orientation);
        } catch (Throwable ignored) {
        }
        // Reached only after a caught exception, so callers see null exactly as when no cutout
        // exists.
        return null;
    }

    public static JSONObject getCutoutInfo(DisplayCutout displayCutout, int orientation) {
        JSONObject item = new JSONObject();
        try {
            JSONArray bounds = new JSONArray();
            List<Rect> boundingRects = displayCutout.getBoundingRects();
            if (boundingRects != null) {
                for (Rect rect : boundingRects) {
                    // Null rectangles are skipped, so each entry in bounds carries all four edges.
                    if (rect == null) {
                        continue;
                    }
                    JSONObject bound = new JSONObject();
                    bound.put("left", rect.left);
                    bound.put("top", rect.top);
                    bound.put("right", rect.right);
                    bound.put("bottom", rect.bottom);
                    bounds.put(bound);
                }
            }
            int safeInsetLeft = displayCutout.getSafeInsetLeft();
            int safeInsetTop = displayCutout.getSafeInsetTop();
            int safeInsetRight = displayCutout.getSafeInsetRight();
            int safeInsetBottom = displayCutout.getSafeInsetBottom();
            item.put("present", 1);
            item.put("type", "unknown");
            item.put("source", "DisplayCutout");
            item.put("safeInsetLeft", safeInsetLeft);
            item.put("safeInsetTop", safeInsetTop);
            item.put("safeInsetRight", safeInsetRight);
            item.put("safeInsetBottom", safeInsetBottom);
            item.put("bounds", bounds);
            // "type" is refined from the cutout geometry, replacing the "unknown" placeholder
            item.put("type", AppUtil.getCutoutType(bounds, safeInsetLeft, safeInsetTop, safeInsetRight, safeInsetBottom, orientation));
        } catch (Throwable ignored) {
        }
        // If a put throws partway, the object is returned with only the keys set before the
        // failure, so callers may get an incomplete object rather than null.
        return item;
    }
}
