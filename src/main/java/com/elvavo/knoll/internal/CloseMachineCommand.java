/*
 * Closes the current MachineActivity with RESULT_OK. The result is set before finish() so the
 * launching activity receives it, and nothing happens when no MachineActivity is current.
 */
package com.elvavo.knoll.internal;

import android.app.Activity;

import com.elvavo.knoll.activity.MachineActivity;
import com.elvavo.knoll.utils.LogUtil;

public final class CloseMachineCommand implements CommandHandler {

    @Override
    public void handle(String[] args) {
        if (MachineActivity.getContext() != null) {
            LogUtil.d("关闭机台: " + args[0]);
            MachineActivity.getContext().setResult(Activity.RESULT_OK);
            MachineActivity.getContext().finish();
        }
    }
}
