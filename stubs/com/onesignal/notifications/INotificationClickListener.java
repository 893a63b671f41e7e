// Stand-in for the OneSignal SDK's click listener: called members only.
package com.onesignal.notifications;

public interface INotificationClickListener {
    void onClick(INotificationClickEvent event);
}
