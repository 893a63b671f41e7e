// Stand-in for the OneSignal SDK's subscription observer: called members only.
package com.onesignal.user.subscriptions;

public interface IPushSubscriptionObserver {
    void onPushSubscriptionChange(PushSubscriptionChangedState state);
}
