/*
 * Handles the login command. params[1] holds the user id, which is logged and passed to
 * OneSignalManager.loginUser; with fewer than two parameters it logs an error and does nothing.
 */
package com.elvavo.knoll.internal;

import com.elvavo.knoll.notification.OneSignalManager;
import com.elvavo.knoll.utils.LogUtil;

public final class LoginUserCommand implements CommandHandler {
    @Override
    public void handle(String[] params) {
        if (params.length < 2) {
            LogUtil.e("loginUser missing param");
            return;
        }
        String userId = params[1];
        LogUtil.d("用户登入: " + userId);
        OneSignalManager.loginUser(userId);
    }
}
