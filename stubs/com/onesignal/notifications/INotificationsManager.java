// Stand-in for the OneSignal SDK's notifications manager: called members only.
package com.onesignal.notifications;

import com.onesignal.ContinueResult;

import java.util.function.Consumer;

public interface INotificationsManager {
    boolean getPermission();

    boolean getCanRequestPermission();

    void requestPermission(boolean fallbackToSettings, Consumer<ContinueResult<Boolean>> continuation);

    void addClickListener(INotificationClickListener listener);
}
