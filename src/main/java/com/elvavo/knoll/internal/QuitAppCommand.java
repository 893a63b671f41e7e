/*
 * Quits the app. It finishes the task of the first current activity found among WebViewActivity,
 * OtherActivity and MachineActivity, then finishes every app task that the ActivityManager lists.
 */
package com.elvavo.knoll.internal;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.elvavo.knoll.GlobalApplication;
import com.elvavo.knoll.activity.MachineActivity;
import com.elvavo.knoll.activity.OtherActivity;
import com.elvavo.knoll.activity.WebViewActivity;
import com.elvavo.knoll.utils.LogUtil;

public final class QuitAppCommand implements CommandHandler {

    @Override
    public void handle(String[] args) {
        LogUtil.d("Application.Quit");
        Activity target;
        // The order of checks sets the priority, and if all three are null no activity is finished
        // at this step.
        if (WebViewActivity.getContext() != null) {
            target = WebViewActivity.getContext();
        } else if (OtherActivity.getContext() != null) {
            target = OtherActivity.getContext();
        } else {
            target = MachineActivity.getContext();
        }
        if (target != null) {
            target.finishAndRemoveTask();
        }
        Context context = GlobalApplication.getContext();
        if (context != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                // This sweep removes the remaining tasks from recents, including ones the chosen
                // activity did not belong to.
                for (ActivityManager.AppTask task : am.getAppTasks()) {
                    task.finishAndRemoveTask();
                }
            }
        }
    }
}
