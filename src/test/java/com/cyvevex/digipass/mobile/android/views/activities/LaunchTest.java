/*
 * Launches through AppDriver without the NotRooted shadow the other tests configure, so the app's
 * own root detection runs. It expects state 0 with a root detection error and prints the state and
 * the message to standard output.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.EXIMpass.R;

import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as Android's launcher does, with no verdict given from the test side, and prints
 * what it shows: the splash, then the root detection's result. The README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherStartShowsTheSplashThenTheRootDetectionResult() {
        AppDriver app = AppDriver.launch();
        assertNotNull(((ImageView) app.activity.findViewById(R.id.splash_screen_image)).getDrawable());
        System.out.println("Splash shown; screen " + app.state() + ": " + app.error());
        assertEquals(0, app.state());
        assertTrue(app.error().startsWith("An error occured during Root Detection"));
    }
}
