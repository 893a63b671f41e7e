/*
 * Finds an activity that can still be used, for callers such as the orientation command. It checks
 * sources in a fixed order: first the activity stored in currentActivity, then the contexts from
 * OtherActivity, MachineActivity and WebViewActivity. It returns the first one that is neither
 * finishing nor destroyed, or null if none is.
 */
package com.elvavo.knoll.internal;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import com.elvavo.knoll.activity.MachineActivity;
import com.elvavo.knoll.activity.OtherActivity;
import com.elvavo.knoll.activity.WebViewActivity;

public abstract class ActivityResolver {
    /**
     * Checked first by getTopActivity, so whatever is stored here wins over every other source
     * while it is alive.
     */
    public static AppCompatActivity currentActivity;

    public static Activity getTopActivity() {
        // Copied to a local so the null check, the lifecycle checks and the return all see the
        // same reference even if the static field is reassigned meanwhile.
        AppCompatActivity curr = currentActivity;
        if (curr != null && !curr.isFinishing() && !curr.isDestroyed()) {
            return curr;
        }
        final Activity otherActivity = OtherActivity.getContext();
        if (otherActivity != null && !otherActivity.isFinishing() && !otherActivity.isDestroyed()) {
            return otherActivity;
        }
        final Activity machineActivity = MachineActivity.getContext();
        if (machineActivity != null && !machineActivity.isFinishing() && !machineActivity.isDestroyed()) {
            return machineActivity;
        }
        final Activity webViewActivity = WebViewActivity.getContext();
        if (webViewActivity != null && !webViewActivity.isFinishing() && !webViewActivity.isDestroyed()) {
            return webViewActivity;
        }
        return null;
    }
}
