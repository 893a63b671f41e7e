/*
 * Runs the notification permission step of a start-up flow, and every branch ends by calling
 * callback.onResult, whether permission is granted, skipped or refused. Below Android 13, or when
 * permission is already held, it opts the push subscription in straight away. Otherwise it asks
 * OneSignal only if no earlier denial is stored, the prompt is still allowed, the activity is
 * alive and a PermissionHelper was given. The answer is saved in SharedPreferences, and request
 * reads that saved answer to decide later prompts.
 */
package com.elvavo.knoll.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;

import com.elvavo.knoll.utils.LogUtil;
import com.elvavo.knoll.utils.PermissionHelper;
import com.elvavo.knoll.utils.SpUtil;
import com.onesignal.Continue;
import com.onesignal.ContinueResult;
import com.onesignal.OneSignal;

public final class NotificationPermissionRequester {

    public final FragmentActivity activity;
    public final PermissionHelper permissionHelper;

    public NotificationPermissionRequester(FragmentActivity activity, PermissionHelper permissionHelper) {
        this.activity = activity;
        this.permissionHelper = permissionHelper;
    }

    public void request(ResultCallback callback) {
        // Before Android 13 notifications need no runtime permission, so there is nothing to ask
        // for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            LogUtil.d("Android 13 以下，跳过系统权限弹窗，同步 optIn");
            OneSignal.getUser().getPushSubscription().optIn();
            callback.onResult();
            return;
        }

        if (OneSignal.getNotifications().getPermission()) {
            LogUtil.d("通知权限已授予，同步 optIn 后继续启动流程");
            OneSignal.getUser().getPushSubscription().optIn();
            callback.onResult();
            return;
        }

        SharedPreferences sp = activity.getSharedPreferences("SP_DATA", Context.MODE_PRIVATE);
        // This flag is written by onPermissionResult, so after a recorded denial this path skips
        // the prompt.
        if (sp.getBoolean(SpUtil.KEY_NOTIFICATION_PERMISSION_DENIED, false)) {
            LogUtil.d("通知权限历史已拒绝，跳过自动请求");
            callback.onResult();
            return;
        }

        if (!OneSignal.getNotifications().getCanRequestPermission()) {
            LogUtil.d("用户已拒绝权限，无法再次请求");
            callback.onResult();
            return;
        }

        if (activity.isFinishing() || activity.isDestroyed()) {
            LogUtil.d("Activity 已失效，跳过通知权限请求");
            callback.onResult();
            return;
        }

        if (permissionHelper == null) {
            LogUtil.e("PermissionHelper is null, skip permission request");
            callback.onResult();
            return;
        }

        try {
            LogUtil.d("开始请求 OneSignal 通知权限");
            // The answer arrives later through the Continue wrapper, which forwards it to
            // onPermissionResult; that method ends the flow.
            OneSignal.getNotifications()
                    .requestPermission(false, Continue.with(result ->
                            onPermissionResult(callback, result)));
        } catch (Exception e) {
            LogUtil.e("OneSignal Failed to request permission: " + e.getMessage());
            // A synchronous failure still ends the flow, so the caller is not left waiting for a
            // result that will not come.
            callback.onResult();
        }
    }

    /**
     * Ignores the continuation result and reads the current permission from OneSignal instead.
     */
    public void onPermissionResult(ResultCallback callback, ContinueResult result) {
        // The activity may have died while the dialog was showing; the flow then ends without
        // touching its preferences.
        if (activity.isFinishing() || activity.isDestroyed()) {
            LogUtil.d("权限回调时 Activity 已失效，直接结束权限流程");
            callback.onResult();
            return;
        }
        boolean granted = OneSignal.getNotifications().getPermission();
        if (granted) {
            OneSignal.getUser().getPushSubscription().optIn();
        }
        SharedPreferences sp = activity.getSharedPreferences("SP_DATA", Context.MODE_PRIVATE);
        // Stores true when refused and false when granted; request checks this flag before
        // prompting again.
        sp.edit()
                .putBoolean(SpUtil.KEY_NOTIFICATION_PERMISSION_DENIED, !granted)
                .apply();
        LogUtil.d("OneSignal 通知权限请求结果: " + (granted ? "已同意" : "已拒绝"));
        callback.onResult();
    }
}
