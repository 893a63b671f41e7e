// Stand-in for the OneSignal SDK's received notification: called members only.
package com.onesignal.notifications;

import org.json.JSONObject;

public interface INotification {
    JSONObject getAdditionalData();

    String getLaunchURL();

    String getTitle();

    String getBody();
}
