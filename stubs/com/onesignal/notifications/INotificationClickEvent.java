// Stand-in for the OneSignal SDK's click event: called members only.
package com.onesignal.notifications;

public interface INotificationClickEvent {
    INotification getNotification();
}
