// Stand-in for the Adjust SDK: answers an ad id and an attribution network (settable for a run with the system properties adjust.adid and adjust.network) once initSdk has run.
package com.adjust.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class Adjust {

    public interface OnAdidReadListener {
        void onAdidRead(String adid);
    }

    public interface OnAttributionReadListener {
        void onAttributionRead(AdjustAttribution attribution);
    }

    private static AdjustConfig config;
    private static String generatedAdid;
    private static final List<Runnable> pending = new ArrayList<>();

    private Adjust() {
    }

    /** Starts the SDK: creates (or reloads) the device's ad id, reports the session and the attribution, then answers queued reads. */
    public static void initSdk(AdjustConfig adjustConfig) {
        List<Runnable> queued;
        synchronized (Adjust.class) {
            config = adjustConfig;
            SharedPreferences prefs = adjustConfig.context.getSharedPreferences("adjust_stand_in", Context.MODE_PRIVATE);
            generatedAdid = prefs.getString("adid", null);
            if (generatedAdid == null) {
                // This stub makes the id locally and keeps it in preferences, while the Adjust SDK
                // gets the adid from Adjust's servers.
                generatedAdid = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("adid", generatedAdid).apply();
            }
            queued = new ArrayList<>(pending);
            pending.clear();
        }
        String adid = currentAdid();
        if (adid.isEmpty()) {
            if (adjustConfig.sessionFailedListener != null) {
                adjustConfig.sessionFailedListener.onSessionTrackingFailed(new AdjustConfig.SessionResult(adid, false));
            }
        } else if (adjustConfig.sessionSucceededListener != null) {
            adjustConfig.sessionSucceededListener.onSessionTrackingSucceeded(new AdjustConfig.SessionResult(adid, true));
        }
        if (adjustConfig.attributionChangedListener != null) {
            adjustConfig.attributionChangedListener.onAttributionChanged(currentAttribution());
        }
        for (Runnable r : queued) {
            r.run();
        }
    }

    public static void getAdid(OnAdidReadListener listener) {
        whenStarted(() -> {
            String adid = currentAdid();
            listener.onAdidRead(adid.isEmpty() ? null : adid);
        });
    }

    public static void getAttribution(OnAttributionReadListener listener) {
        whenStarted(() -> listener.onAttributionRead(currentAttribution()));
    }

    public static void trackEvent(AdjustEvent event) {
        AdjustConfig c;
        synchronized (Adjust.class) {
            c = config;
        }
        boolean ok = c != null && event.eventToken != null && !event.eventToken.isEmpty();
        if (c == null) {
            return;
        }
        // This stub runs the listeners synchronously inside trackEvent, while the Adjust SDK calls
        // them after its server answers.
        if (ok && c.eventSucceededListener != null) {
            c.eventSucceededListener.onEventTrackingSucceeded(new AdjustConfig.EventResult(event.eventToken, true));
        } else if (!ok && c.eventFailedListener != null) {
            c.eventFailedListener.onEventTrackingFailed(new AdjustConfig.EventResult(event.eventToken, false));
        }
    }

    private static void whenStarted(Runnable answer) {
        synchronized (Adjust.class) {
            if (config == null) {
                pending.add(answer);
                return;
            }
        }
        answer.run();
    }

    private static String currentAdid() {
        String adid = System.getProperty("adjust.adid");
        return adid != null ? adid : generatedAdid;
    }

    private static AdjustAttribution currentAttribution() {
        // This stub takes the network from a system property, Organic if unset, while the Adjust
        // SDK gets the attribution from its servers.
        String network = System.getProperty("adjust.network", "Organic");
        if (network.isEmpty()) {
            return null;
        }
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.network = network;
        attribution.trackerName = network;
        attribution.trackerToken = Integer.toHexString(network.hashCode());
        attribution.jsonResponse = "{\"network\":\"" + network + "\"}";
        return attribution;
    }
}
