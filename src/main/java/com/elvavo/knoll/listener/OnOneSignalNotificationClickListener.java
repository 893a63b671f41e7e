/*
 * Callback that OneSignalManager calls with a tapped notification when forwarding is on.
 */
package com.elvavo.knoll.listener;

import com.onesignal.notifications.INotification;

public interface OnOneSignalNotificationClickListener {

    void onNotificationClick(INotification notification);

}
