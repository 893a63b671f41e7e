// Stand-in for the OneSignal SDK's user manager: called members only.
package com.onesignal.user;

import com.onesignal.user.subscriptions.IPushSubscription;

public interface IUserManager {
    IPushSubscription getPushSubscription();

    /**
     * The id given to OneSignal.login, or null after logout.
     */
    String getExternalId();
}
