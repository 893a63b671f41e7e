// Stand-in for the Adjust SDK's configuration: holds the settings and listeners Adjust.initSdk uses.
package com.adjust.sdk;

import android.content.Context;
import android.net.Uri;

public class AdjustConfig {
    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    public interface OnAttributionChangedListener {
        void onAttributionChanged(AdjustAttribution attribution);
    }

    public interface OnEventTrackingSucceededListener {
        void onEventTrackingSucceeded(EventResult eventSuccess);
    }

    public interface OnEventTrackingFailedListener {
        void onEventTrackingFailed(EventResult eventFailure);
    }

    public interface OnSessionTrackingSucceededListener {
        void onSessionTrackingSucceeded(SessionResult sessionSuccess);
    }

    public interface OnSessionTrackingFailedListener {
        void onSessionTrackingFailed(SessionResult sessionFailure);
    }

    public interface OnDeferredDeeplinkResponseListener {
        boolean launchReceivedDeeplink(Uri deeplink);
    }

    /** Outcome of a tracked event. */
    public static class EventResult {
        public final String eventToken;
        public final boolean success;

        EventResult(String eventToken, boolean success) {
            this.eventToken = eventToken;
            this.success = success;
        }

        @Override
        public String toString() {
            return "Event " + (success ? "Success" : "Failure") + " eventToken:" + eventToken;
        }
    }

    /** Outcome of a session. */
    public static class SessionResult {
        public final String adid;
        public final boolean success;

        SessionResult(String adid, boolean success) {
            this.adid = adid;
            this.success = success;
        }

        @Override
        public String toString() {
            return "Session " + (success ? "Success" : "Failure") + " adid:" + adid;
        }
    }

    final Context context;
    final String appToken;
    final String environment;
    LogLevel logLevel = LogLevel.INFO;
    String fbAppId;
    boolean sendInBackground;
    OnAttributionChangedListener attributionChangedListener;
    OnEventTrackingSucceededListener eventSucceededListener;
    OnEventTrackingFailedListener eventFailedListener;
    OnSessionTrackingSucceededListener sessionSucceededListener;
    OnSessionTrackingFailedListener sessionFailedListener;
    OnDeferredDeeplinkResponseListener deeplinkListener;

    /**
     * This stub accepts any app token and environment without a check, while the Adjust SDK
     * rejects a malformed token or an unknown environment and then does not start.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
        this.context = context;
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        this.attributionChangedListener = listener;
    }

    public void setOnEventTrackingSucceededListener(OnEventTrackingSucceededListener listener) {
        this.eventSucceededListener = listener;
    }

    public void setOnEventTrackingFailedListener(OnEventTrackingFailedListener listener) {
        this.eventFailedListener = listener;
    }

    public void setOnSessionTrackingSucceededListener(OnSessionTrackingSucceededListener listener) {
        this.sessionSucceededListener = listener;
    }

    public void setOnSessionTrackingFailedListener(OnSessionTrackingFailedListener listener) {
        this.sessionFailedListener = listener;
    }

    public void setOnDeferredDeeplinkResponseListener(OnDeferredDeeplinkResponseListener listener) {
        // This stub only stores the listener and never calls it, while the Adjust SDK calls it
        // when a deferred deep link arrives.
        this.deeplinkListener = listener;
    }

    public void enableSendingInBackground() {
        this.sendInBackground = true;
    }

    public void setFbAppId(String fbAppId) {
        this.fbAppId = fbAppId;
    }
}
