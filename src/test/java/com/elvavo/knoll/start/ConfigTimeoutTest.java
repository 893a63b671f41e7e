/*
 * Checks that a launch still goes on when the config server cannot be reached at first. The class
 * points the app's base URL at a closed loopback port. The test then builds LauncherActivity,
 * sleeps in real time, moves the paused main looper on and checks that no activity has started.
 * Last, it opens BackendStub on that same port and polls until the launcher starts its next
 * activity.
 */
package com.elvavo.knoll.start;

import static com.elvavo.knoll.start.LaunchSupport.awaitStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elvavo.knoll.Config;
import com.elvavo.knoll.GlobalApplication;
import com.elvavo.knoll.activity.LauncherActivity;
import com.elvavo.knoll.activity.WebViewActivity;
import com.elvavo.knoll.backend.BackendStub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

/** The config server is down when the app starts: the launcher waits 60 s, then goes on. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTimeoutTest {

    private static int port;
    private static BackendStub backend;

    @BeforeClass
    public static void pointAtClosedPort() throws Exception {
        // Port 0 lets the OS pick a free port, and the socket closes at the end of the try, so
        // connections to that port are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        System.setProperty("knoll.baseUrl", "http://localhost:" + port);
        System.setProperty("knoll.attributionType", "ADJUST_ONLY");
    }

    @AfterClass
    public static void cleanUp() {
        if (backend != null) {
            backend.stop();
        }
        System.clearProperty("knoll.baseUrl");
        System.clearProperty("knoll.attributionType");
    }

    @Test
    public void launchGoesOnAfterTheConfigWaitTimesOut() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        Thread.sleep(1000); // the package data request fails against the closed port
        // 59 s is one second short of the 60 s wait, so the launcher must still be waiting at this
        // point.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertFalse(GlobalApplication.isConfigLoaded());
        assertNull(shadowOf(launcher).getNextStartedActivity());

        backend = BackendStub.start(port);
        Intent next = awaitStarted(launcher);

        assertNotNull("the launcher did not go on after the timeout", next);
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(GlobalApplication.isConfigLoaded());
        // The stub got no package-data request, so the config counted as loaded without one
        // reaching it.
        assertTrue(backend.received(Config.API_GET_PACKAGE_DATA).isEmpty());
        assertEquals(1, backend.received(Config.API_VERIFY).size());
    }
}
