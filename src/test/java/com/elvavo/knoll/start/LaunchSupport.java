/*
 * await polls a probe until it gives a non-null value, or gives null once a real-time deadline
 * passes. Each round first runs 100 ms of main-looper time, so posted work is done before the
 * probe, then sleeps 20 ms while background threads run. awaitStarted waits this way up to 20 s
 * for the activity's next started intent.
 */
package com.elvavo.knoll.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** Drives the paused main looper while the app's background threads (HTTP, verify) run in real time. */
final class LaunchSupport {

    private LaunchSupport() {
    }

    static <T> T await(Supplier<T> probe, long realTimeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + realTimeoutMs;
        // Each round sleeps at least 20 ms, so a 20000 ms limit allows at most 1000 rounds, which
        // is 100 s of looper time.
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            T value = probe.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(20);
        }
        return null;
    }

    static Intent awaitStarted(Activity activity) throws InterruptedException {
        return await(() -> shadowOf(activity).getNextStartedActivity(), 20000);
    }

    static String last(List<String> bodies) {
        return bodies.isEmpty() ? null : bodies.get(bodies.size() - 1);
    }

    static boolean anyContains(List<String> bodies, String text) {
        for (String body : bodies) {
            if (body.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
