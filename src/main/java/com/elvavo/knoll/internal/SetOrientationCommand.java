/*
 * Applies the screen orientation given in params[1] to the activity chosen by
 * ActivityResolver.getTopActivity. It logs and does nothing when the parameter is missing or no
 * usable activity exists.
 */
package com.elvavo.knoll.internal;

import android.app.Activity;

import com.elvavo.knoll.utils.AppUtil;
import com.elvavo.knoll.utils.LogUtil;

public final class SetOrientationCommand implements CommandHandler {
    @Override
    public void handle(String[] params) {
        if (params.length < 2) {
            LogUtil.e("setDeviceOrientation缺少方向参数");
            return;
        }
        final Activity context = ActivityResolver.getTopActivity();
        if (context == null) {
            LogUtil.e("setDeviceOrientation无可用Activity");
            return;
        }
        // Parsed only after an activity is found; a value that is not a number throws
        // NumberFormatException out of handle.
        int orientation = Integer.parseInt(params[1]);
        LogUtil.d("setDeviceOrientation -> " + context.getClass().getSimpleName() + ", orientation=" + orientation);
        AppUtil.setScreenOrientation(context, orientation);
    }
}
