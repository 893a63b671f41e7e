/*
 * Moves the launcher's startup on once configuration is ready (startPermissionFlow) or once
 * waiting for it has timed out (onConfigTimeout). Both paths build a callback that calls the
 * activity's startAttributionFlow. When Config.isIncludeOneSignal() is true, that callback goes to
 * NotificationPermissionRequester. Otherwise it runs at once, skipping the permission step. Only
 * the timeout path first checks whether the activity is destroyed.
 */
package com.elvavo.knoll.activity;

import com.elvavo.knoll.Config;
import com.elvavo.knoll.internal.NotificationPermissionRequester;
import com.elvavo.knoll.internal.ResultCallback;
import com.elvavo.knoll.utils.LogUtil;

public final class LauncherFlowHelper {

    public final LauncherActivity activity;

    public LauncherFlowHelper(LauncherActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns without doing anything if the activity is already destroyed, so a timeout that
     * arrives after teardown starts neither the permission step nor attribution.
     */
    public void onConfigTimeout() {
        if (activity.destroyed) {
            return;
        }
        LogUtil.e("配置等待超时，跳过等待配置加载，继续启动流程");
        NotificationPermissionRequester requester = new NotificationPermissionRequester(activity, activity.permissionHelper);
        // This callback is the only route to startAttributionFlow, whether it is run directly
        // below or handed to the requester.
        ResultCallback callback = () -> activity.startAttributionFlow();
        if (!Config.isIncludeOneSignal()) {
            LogUtil.d("未开启 OneSignal，跳过通知权限流程");
            callback.onResult();
            return;
        }
        requester.request(callback);
    }

    /**
     * Does not check activity.destroyed, so callers must only invoke it while the activity is
     * alive.
     */
    public void startPermissionFlow() {
        LogUtil.d("配置就绪，开始通知权限流程");
        NotificationPermissionRequester requester = new NotificationPermissionRequester(activity, activity.permissionHelper);
        ResultCallback callback = () -> activity.startAttributionFlow();
        if (!Config.isIncludeOneSignal()) {
            LogUtil.d("未开启 OneSignal，跳过通知权限流程");
            callback.onResult();
            return;
        }
        requester.request(callback);
    }
}
