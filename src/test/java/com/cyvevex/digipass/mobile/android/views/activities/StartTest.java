/*
 * Checks the app's start sequence under Robolectric through AppDriver. A first launch shows the
 * EULA, and accepting it leads to the activation screen. Pausing while the start-up load is
 * pending does not wait for it, and once the load finishes the app shows the splash again. The
 * second test captures the AsyncTask work in a list, so it decides when the load runs.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.NotRooted.class, instrumentedPackages = "unnamed.RootDetector")
public class StartTest {

    @Test
    public void firstStartShowsTheEulaThenAfterAcceptTheActivationScreen() {
        AppDriver app = AppDriver.launch();
        assertEquals(5, app.state());
        assertEquals("EULA", app.text(com.EXIMpass.R.id.header_title));
        assertTrue(app.text(com.EXIMpass.R.id.eula_text).startsWith("END USER LICENSE AGREEMENT"));

        app.press(17);
        assertEquals(21, app.state());
        assertEquals("Activation", app.text(com.EXIMpass.R.id.header_title));
        assertTrue(app.texts().contains("Offline activation"));
        assertTrue(app.texts().contains("Online activation"));
    }

    @Test
    public void leavingWhileTheStartLoadsDoesNotWaitAndTheLoadsEndReturnsToTheSplash() {
        // The load runs when the test runs it, or after 3 s so that a pause waiting for it ends.
        final List<Runnable> loads = Collections.synchronizedList(new ArrayList<Runnable>());
        // Every submitted AsyncTask is added to the list instead of running, so the load stays
        // pending until run by hand or by the watchdog.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        try {
            AppDriver app = AppDriver.launch();
            // If the pause blocked on the load it would never return; the timer runs the load
            // after 3000 ms so the pause ends, and the size check below then fails.
            Timer watchdog = new Timer();
            watchdog.schedule(new TimerTask() {
                @Override
                public void run() {
                    loads.remove(0).run();
                }
            }, 3000);
            app.controller.pause();
            watchdog.cancel();
            // One load still pending means the watchdog never fired, so the pause did not wait.
            assertEquals("the pause waited for the load", 1, loads.size());
            loads.remove(0).run();
            app.settle();
            assertNotNull(app.activity.findViewById(com.EXIMpass.R.id.splash_screen_image));

            // Restores the normal executor so that the load started on resume runs and the EULA
            // (state 5) is reached; the finally block resets it again if an assertion failed.
            ShadowPausedAsyncTask.reset();
            app.controller.resume();
            app.settle();
            assertEquals(5, app.state());
        } finally {
            ShadowPausedAsyncTask.reset();
        }
    }
}
