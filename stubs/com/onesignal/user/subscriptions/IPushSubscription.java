// Stand-in for the OneSignal SDK's push subscription: called members only.
package com.onesignal.user.subscriptions;

public interface IPushSubscription {
    boolean getOptedIn();

    void optIn();

    void optOut();

    void addObserver(IPushSubscriptionObserver observer);
}
