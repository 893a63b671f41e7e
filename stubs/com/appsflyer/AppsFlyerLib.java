// Stand-in for the AppsFlyer SDK: start() reports the install's conversion data, whose media source is settable for a run (system properties appsflyer.network, appsflyer.uid, appsflyer.fail).
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;

import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private boolean debugLog;
    private int minTimeBetweenSessions;
    private long lastSessionTime;
    private String uninstallToken;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setDebugLog(boolean debugLog) {
        this.debugLog = debugLog;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.conversionListener = listener;
        return this;
    }

    public void setMinTimeBetweenSessions(int seconds) {
        this.minTimeBetweenSessions = seconds;
    }

    /** Counts a session and, on the first one, delivers the conversion data to the init listener. */
    public void start(Context context, String key, AppsFlyerRequestListener listener) {
        if (key == null || key.isEmpty() || !key.equals(devKey)) {
            if (listener != null) {
                listener.onError(41, "No dev key");
            }
            return;
        }
        long now = System.currentTimeMillis();
        boolean firstSession = lastSessionTime == 0;
        if (!firstSession && now - lastSessionTime < minTimeBetweenSessions * 1000L) {
            if (listener != null) {
                listener.onSuccess();
            }
            return;
        }
        lastSessionTime = now;
        if (listener != null) {
            listener.onSuccess();
        }
        if (!firstSession || conversionListener == null) {
            return;
        }
        // This stub builds the conversion data from system properties and passes it on at once,
        // while the AppsFlyer SDK gets it from its servers and calls back later.
        String failure = System.getProperty("appsflyer.fail");
        if (failure != null) {
            conversionListener.onConversionDataFail(failure);
            return;
        }
        String network = System.getProperty("appsflyer.network", "");
        Map<String, Object> data = new HashMap<>();
        data.put("is_first_launch", true);
        data.put("install_time", String.valueOf(now));
        if (network.isEmpty() || "Organic".equals(network)) {
            data.put("af_status", "Organic");
        } else {
            data.put("af_status", "Non-organic");
            data.put("media_source", network);
        }
        conversionListener.onConversionDataSuccess(data);
    }

    /** The install's id: a setting for the run, else generated once and kept in the app's preferences. */
    public String getAppsFlyerUID(Context context) {
        String uid = System.getProperty("appsflyer.uid");
        if (uid != null) {
            return uid;
        }
        SharedPreferences prefs = context.getSharedPreferences("appsflyer_stand_in", Context.MODE_PRIVATE);
        uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(new SecureRandom().nextLong());
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    public void updateServerUninstallToken(Context context, String token) {
        this.uninstallToken = token;
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues, AppsFlyerRequestListener listener) {
        if (listener == null) {
            return;
        }
        if (devKey == null || eventName == null || eventName.isEmpty()) {
            listener.onError(40, "Event not sent");
        } else {
            // This stub reports success without sending anything, while the AppsFlyer SDK reports
            // success only once its server accepts the event.
            listener.onSuccess();
        }
    }
}
