/*
 * Parses args[1] as the push setting and passes only 0 or 1 to OneSignalManager; a missing,
 * non-numeric or other value is logged and ignored.
 */
package com.elvavo.knoll.internal;

import com.elvavo.knoll.notification.OneSignalManager;
import com.elvavo.knoll.utils.LogUtil;

/**
 * 网页通知权限按钮 setPushNotifications(op) 命令。
 * op=0 → 打开，op=1 → 关闭。
 */
public final class SetPushNotificationsHandler implements CommandHandler {
  @Override
  public void handle(String[] args) {
    if (args.length < 2) {
      LogUtil.e("setPushNotifications missing param");
      return;
    }
    int op;
    try {
      // parseInt does not trim, so " 1" is rejected as invalid.
      op = Integer.parseInt(args[1]);
    } catch (NumberFormatException e) {
      LogUtil.e("setPushNotifications invalid param: " + args[1]);
      return;
    }
    if (op != 0 && op != 1) {
      LogUtil.e("setPushNotifications only supports 0(open) / 1(close), got: " + op);
      return;
    }
    LogUtil.d("setPushNotifications: " + op);
    OneSignalManager.setPushNotifications(op);
  }
}
