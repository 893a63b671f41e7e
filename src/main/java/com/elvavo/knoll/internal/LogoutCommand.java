/*
 * Bridge command that logs the command name in args[0] and logs the current user out of OneSignal.
 */
package com.elvavo.knoll.internal;

import com.elvavo.knoll.notification.OneSignalManager;
import com.elvavo.knoll.utils.LogUtil;

/** {@code logout} —— 登出 OneSignal 用户。 */
public final class LogoutCommand implements CommandHandler {
    @Override
    public void handle(String[] args) {
        LogUtil.d("用户登出: " + args[0]);
        OneSignalManager.logoutUser();
    }
}
