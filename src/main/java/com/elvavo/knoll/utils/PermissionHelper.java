/*
 * Wraps the AndroidX multiple-permission request for one FragmentActivity. The constructor
 * registers a launcher whose result handler turns the granted map into a list of denied
 * permissions, reports it to the single callback saved by request, then clears it. request reports
 * onDenied with an empty list at once when the activity is gone, the array is empty, the launcher
 * is missing or launching fails, and hasPermissions checks current grants without asking.
 */
package com.elvavo.knoll.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.elvavo.knoll.internal.ExceptionLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 权限委托类
 * 使用 ActivityResultLauncher 请求运行时权限
 */
public class PermissionHelper {

    /**
     * 权限请求回调接口
     */
    public interface Callback {
        /**
         * 权限授予成功回调
         */
        void onGranted();

        /**
         * 权限被拒绝回调
         *
         */
        void onDenied(List<String> deniedPermissions);
    }
    /**
     * Held until cleanup; once it is null, every later request reports onDenied.
     */
    private FragmentActivity activity;
    /**
     * Only one request is tracked: a second request before the first result replaces this
     * callback, and the first one is never called.
     */
    private Callback pendingCallback;
    private ActivityResultLauncher<String[]> launcher;

    /**
     * AndroidX requires registerForActivityResult before the activity is started, so build this
     * helper in onCreate or earlier; a later registration throws IllegalStateException.
     */
    public PermissionHelper(FragmentActivity activity) {
        this.activity = activity;
        // 在 Fragment/Activity 初始化时注册权限请求
        this.launcher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                    // 检查 Activity 是否仍然有效
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        // Clearing here drops the callback without calling it, so a result that
                        // lands after the activity finishes reaches no one.
                        LogUtil.d("PermissionHelper: Activity is invalid, skip callback");
                        pendingCallback = null;
                        return;
                    }

                    // 收集被拒绝的权限
                    List<String> deniedPermissions = new ArrayList<>();
                    for (Map.Entry<String, Boolean> entry : result.entrySet()) {
                        // A false or null grant value counts as denied.
                        if (!Boolean.TRUE.equals(entry.getValue())) {
                            deniedPermissions.add(entry.getKey());
                        }
                    }

                    // 调用回调（使用实例变量而不是局部变量）
                    if (pendingCallback == null) {
                        LogUtil.d("PermissionHelper: No pending callback");
                        return;
                    }

                    // 再次检查 Activity 状态，防止回调时 Activity 已销毁
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        LogUtil.d("PermissionHelper: Activity is finishing/destroyed, skip callback");
                        pendingCallback = null;
                        return;
                    }

                    // An empty denied list means each permission in the result map was granted.
                    if (deniedPermissions.isEmpty()) {
                        pendingCallback.onGranted();
                    } else {
                        pendingCallback.onDenied(deniedPermissions);
                    }
                    pendingCallback = null;
                }
        );
    }

    /**
     * 请求权限
     *
     * @param permissions 需要请求的权限数组
     * @param callback    权限请求回调
     */
    public final void request(String[] permissions, Callback callback) {
        // 检查 Activity 是否有效
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            LogUtil.e("PermissionHelper: Cannot request permission, Activity is invalid");
            if (callback != null) {
                // The empty list tells the caller nothing was requested, not that a particular
                // permission was refused.
                callback.onDenied(new ArrayList<>());
            }
            return;
        }

        // 检查权限数组是否为空
        if (permissions == null || permissions.length == 0) {
            LogUtil.e("PermissionHelper: Permissions array is empty");
            if (callback != null) {
                callback.onDenied(new ArrayList<>());
            }
            return;
        }

        // 检查 launcher 是否初始化
        if (launcher == null) {
            LogUtil.e("PermissionHelper: ActivityResultLauncher is null, cannot request permission");
            if (callback != null) {
                callback.onDenied(new ArrayList<>());
            }
            return;
        }


        // 保存回调并启动权限请求
        this.pendingCallback = callback;
        // The callback is saved before launching so the result handler can find it; if launching
        // throws, it is cleared and denied at once.
        try {
            launcher.launch(permissions);
        } catch (Exception e) {
            ExceptionLogger.log(e, new StringBuilder("PermissionHelper: Failed to launch permission request: "));
            this.pendingCallback = null;
            if (callback != null) {
                callback.onDenied(new ArrayList<>());
            }
        }
    }

    /**
     * 检查权限是否已授予
     *
     * @param activity    Activity 上下文
     * @param permissions 需要检查的权限数组
     * @return true 表示所有权限都已授予，false 表示至少有一个权限未授予
     */
    public static boolean hasPermissions(Activity activity, String[] permissions) {
        // A null activity or a null or empty array counts as not granted, so an empty request
        // never reads as already allowed.
        if (activity == null || permissions == null || permissions.length == 0) {
            return false;
        }

        // Stops at the first missing grant; with camera granted and microphone not, it returns
        // false on the second check.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 清理资源（可选，用于主动清理）
     */
    public final void cleanup() {
        // Afterwards request only reports onDenied, and a result still arriving reaches the
        // registered handler, which finds no callback and just logs.
        pendingCallback = null;
        activity = null;
        launcher = null;
    }
}
