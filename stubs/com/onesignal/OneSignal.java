// Stand-in for the OneSignal SDK (5.x shape): keeps user, opt-in and permission state in memory and hands clicks to the listeners.
package com.onesignal;

import android.content.Context;

import com.onesignal.debug.IDebugManager;
import com.onesignal.debug.LogLevel;
import com.onesignal.notifications.INotification;
import com.onesignal.notifications.INotificationClickListener;
import com.onesignal.notifications.INotificationsManager;
import com.onesignal.user.IUserManager;
import com.onesignal.user.subscriptions.IPushSubscription;
import com.onesignal.user.subscriptions.IPushSubscriptionObserver;
import com.onesignal.user.subscriptions.PushSubscriptionChangedState;
import com.onesignal.user.subscriptions.PushSubscriptionState;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class OneSignal {

    private static final Debug debug = new Debug();
    private static final Notifications notifications = new Notifications();
    private static final User user = new User();

    private OneSignal() {
    }

    /**
     * There is no server, so the subscription only gets a local id here.
     */
    public static void initWithContext(Context context, String appId) {
        user.subscription.id = UUID.randomUUID().toString();
    }

    public static void login(String externalId) {
        user.externalId = externalId;
    }

    public static void logout() {
        user.externalId = null;
    }

    public static IDebugManager getDebug() {
        return debug;
    }

    public static INotificationsManager getNotifications() {
        return notifications;
    }

    public static IUserManager getUser() {
        return user;
    }

    /**
     * Stand-in only: the permission is not granted yet and the next prompt is answered with
     * granted.
     */
    public static void answerPermissionPrompt(boolean granted) {
        notifications.permission = false;
        notifications.canRequestPermission = true;
        notifications.promptAnswer = granted;
    }

    /**
     * Stand-in only: a tap on a shown notification, handed to every click listener.
     */
    public static void clickNotification(INotification notification) {
        for (INotificationClickListener listener : notifications.clickListeners) {
            listener.onClick(() -> notification);
        }
    }

    private static final class Debug implements IDebugManager {
        @Override
        public void setLogLevel(LogLevel logLevel) {
            // The stand-in writes no log of its own.
        }
    }

    private static final class Notifications implements INotificationsManager {
        private final List<INotificationClickListener> clickListeners = new CopyOnWriteArrayList<>();
        private volatile boolean permission;
        private volatile boolean canRequestPermission = true;
        private volatile boolean promptAnswer;

        @Override
        public boolean getPermission() {
            return permission;
        }

        @Override
        public boolean getCanRequestPermission() {
            return canRequestPermission;
        }

        /**
         * Answers at once with the answer given to answerPermissionPrompt. A refusal is final, so
         * no later prompt is shown.
         */
        @Override
        public void requestPermission(boolean fallbackToSettings, Consumer<ContinueResult<Boolean>> continuation) {
            if (!permission && canRequestPermission) {
                permission = promptAnswer;
                canRequestPermission = promptAnswer;
            }
            continuation.accept(new ContinueResult<>());
        }

        @Override
        public void addClickListener(INotificationClickListener listener) {
            clickListeners.add(listener);
        }
    }

    private static final class User implements IUserManager {
        private final Subscription subscription = new Subscription();
        private volatile String externalId;

        @Override
        public IPushSubscription getPushSubscription() {
            return subscription;
        }

        @Override
        public String getExternalId() {
            return externalId;
        }
    }

    private static final class Subscription implements IPushSubscription {
        private final List<IPushSubscriptionObserver> observers = new CopyOnWriteArrayList<>();
        private volatile String id;
        private volatile boolean optedIn;

        @Override
        public boolean getOptedIn() {
            return optedIn;
        }

        @Override
        public void optIn() {
            setOptedIn(true);
        }

        @Override
        public void optOut() {
            setOptedIn(false);
        }

        @Override
        public void addObserver(IPushSubscriptionObserver observer) {
            observers.add(observer);
        }

        /**
         * Observers hear only real changes. There is no push token without Firebase.
         */
        private synchronized void setOptedIn(boolean value) {
            if (optedIn == value) {
                return;
            }
            PushSubscriptionState previous = new PushSubscriptionState(id, null, optedIn);
            optedIn = value;
            PushSubscriptionState current = new PushSubscriptionState(id, null, value);
            for (IPushSubscriptionObserver observer : observers) {
                observer.onPushSubscriptionChange(new PushSubscriptionChangedState(previous, current));
            }
        }
    }
}
