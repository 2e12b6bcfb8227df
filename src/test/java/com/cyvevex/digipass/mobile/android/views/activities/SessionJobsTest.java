/*
 * Drives the whole app through AppDriver under Robolectric to check how a session behaves: the
 * first start, restarts, menu and Back navigation, leaving and coming back, shake and long-press
 * popups, and the two time-based watchers. The helpers build on each other. launch waits for the
 * background load through loaded. activate runs the EULA and an offline activation to reach the
 * actions. restart ends the activity and re-runs the application's onCreate, so anything that
 * survives must come from the store. pass and shake move only the Robolectric clock, while watcher
 * results are awaited with real sleeps and main-looper idling. tearDown resets the shared flow
 * manager between tests.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Process;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.EXIMpass.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;

import unnamed.AbstractFlowManager;
import unnamed.ActionButton;
import unnamed.FlowManager;
import unnamed.PasswordHolder;

/**
 * The app's session: the EULA, the options menu and the back key, leaving the app and coming
 * back, shake and long presses, the inactivity timeout and the password-cache expiry, and what the
 * encrypted store keeps across a restart. The two watchers and the shake detector read the clock
 * through Robolectric (instrumented), so their minutes pass at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.NotRooted.class, instrumentedPackages = {"unnamed.RootDetector", "unnamed.TimeoutThread",
        "unnamed.PasswordExpiryThread", "unnamed.ShakeDetector"})
public class SessionJobsTest {
    // Used both as the password and as its confirmation at activation, and again to open the token
    // after a restart.
    private static final String PIN = "1234";
    // The serial number shown for the activated instance; the store file is also checked not to
    // hold it in plain text.
    private static final String SERIAL = "ABC1234567";

    /** A restart: the activity ends, and the new process's application creates the app's objects (the store's among them) again. */
    private static AppDriver restart(AppDriver app) {
        // The activity goes through the normal pause, stop and destroy order before the new one is
        // built, so the old one is not reused.
        app.controller.pause().stop().destroy();
        // onCreate runs again on the same application object and rebuilds the app's objects, so
        // later checks see only what was written to disk.
        RuntimeEnvironment.getApplication().onCreate();
        return launch();
    }

    private static AppDriver launch() {
        return loaded(AppDriver.launch());
    }

    /** Waits (bounded) until the start's background load, an AsyncTask, has replaced the splash. */
    private static AppDriver loaded(AppDriver app) {
        // At most 400 rounds of 50 ms, about 20 seconds of real time, because the load runs on a
        // background thread; settle then runs what it posted to the main looper.
        for (int i = 0; i < 400 && app.activity.findViewById(R.id.splash_screen_image) != null; i++) {
            LockSupport.parkNanos(50_000_000L);
            app.settle();
        }
        // Fails here rather than letting a test go on while the splash still shows.
        assertNull(app.activity.findViewById(R.id.splash_screen_image));
        return app;
    }

    /** Leaves no watcher thread behind for the next test (as leaving the app does). */
    @After
    public void tearDown() {
        AbstractFlowManager.getInstance().reset();
    }

    private static boolean ended(AppDriver app) {
        // Ending the app both finishes the activity and kills the process, so both are required; a
        // plain Back from the instance list only finishes it, and that case is checked with
        // isFinishing alone.
        return app.activity.isFinishing() && ShadowProcess.wasKilled(Process.myPid());
    }

    /** First start: the EULA accepted, an offline activation, then the actions (screen 1); the password is cached. */
    private static AppDriver activate() {
        return activate(launch().press(17));
    }

    /** The offline activation from the activation list (screen 21). */
    private static AppDriver activate(AppDriver app) {
        // Command 1000 opens the offline activation form; four fields are filled, with the PIN
        // given twice in fields 2 and 14.
        app.press(1000).type(9, "1234567").type(3, "12345678").type(2, PIN).type(14, PIN);
        // The first submit reaches screen 23 and the second the actions; asserting each state pins
        // both steps.
        assertEquals(23, app.press(17).state());
        assertEquals(1, app.press(17).state());
        return app;
    }

    private static List<View> views(AppDriver app) {
        // Breadth-first walk: the list grows while it is read, so i reaches every descendant of
        // the decor view once, parents before children.
        List<View> all = new ArrayList<View>(Arrays.asList(app.activity.getWindow().getDecorView()));
        for (int i = 0; i < all.size(); i++) {
            for (int j = 0; all.get(i) instanceof ViewGroup && j < ((ViewGroup) all.get(i)).getChildCount(); j++) {
                all.add(((ViewGroup) all.get(i)).getChildAt(j));
            }
        }
        return all;
    }

    private static void pass(int seconds) {
        // Only the Robolectric clock moves; the instrumented watchers read it, so they see the
        // seconds pass without any real wait.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
    }

    /** Waits (bounded) for a screen that a watcher thread shows. */
    private static void awaitScreen(AppDriver app, int screen) throws InterruptedException {
        // The watchers run on their own threads and post the screen change; sleeping lets them
        // tick, and idle runs what they posted.
        for (int i = 0; i < 400 && app.state() != screen; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(screen, app.state());
    }

    @Test
    public void eulaDeclineOrBackEndsTheAppAndTheEulaComesAgain() {
        AppDriver app = launch();
        assertEquals(5, app.state());
        // Command 0 on the EULA declines it.
        app.press(0);
        assertTrue(ended(app));

        app = restart(app);
        assertEquals(5, app.state());
        // The kill from the first ending is still recorded; clearing it makes the second ended
        // check depend on the Back press alone.
        ShadowProcess.clearKilledProcesses();
        app.back();
        assertTrue(ended(app));
    }

    @Test
    public void acceptedEulaAndTheActivatedInstanceAreKeptAcrossRestarts() throws Exception {
        // The restart comes right after accepting, so reaching screen 21 instead of the EULA shows
        // the acceptance was stored.
        AppDriver app = restart(launch().press(17));
        assertEquals(21, app.state());

        app = restart(activate(app));
        // The instance list with the new instance; its token and password still work.
        assertEquals(25, app.state());
        assertTrue(app.texts().toString(), app.texts().contains(SERIAL));
        // After the restart no password is cached, so opening the instance and command 100 ask for
        // it in field 2 before a code is shown.
        app.press(300).press(100);
        app.type(2, PIN).press(17);
        assertEquals(18, app.state());
        List<String> texts = app.texts();
        assertTrue(texts.toString(), texts.get(texts.indexOf("Generated response:") + 1).matches("[0-9]{6}"));

        // ISO-8859-1 maps each byte to one char, so the whole file becomes searchable text.
        File store = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dfms");
        assertFalse(new String(Files.readAllBytes(store.toPath()), StandardCharsets.ISO_8859_1).contains(SERIAL));
    }

    @Test
    public void optionsMenuAndTheBackKeyFromEachLevel() {
        // First start: Back on the first activation form ends the app.
        AppDriver app = launch().press(17).press(1000).back();
        assertTrue(ended(app));

        // The middle restart finds the EULA accepted but no instance, so activate(app) begins at
        // the activation list; the outer restart leads to the instance list, where 300 opens the
        // instance.
        app = restart(activate(restart(app))).press(300);
        RoboMenu menu = new RoboMenu(app.activity);
        // onPrepareOptionsMenu fills the menu and returns true only when it has items.
        assertTrue(app.activity.onPrepareOptionsMenu(menu));
        assertEquals(1, menu.size());
        MenuItem settings = menu.getItem(0);
        assertEquals(9, settings.getItemId());
        assertEquals("Settings", settings.getTitle().toString());
        assertNotNull(settings.getIcon());
        app.menu(9);
        assertEquals(2, app.state());
        // The settings have no menu items: no menu.
        assertFalse(app.activity.onPrepareOptionsMenu(new RoboMenu(app.activity)));

        // Back goes from settings to the actions, and from the input screen 6 back to the actions;
        // one more Back goes to the list, and the next finishes the activity.
        assertEquals(1, app.back().state());
        assertEquals(6, app.press(101).state());
        assertEquals(1, app.back().state());
        assertEquals(25, app.back().state());
        assertFalse(app.activity.isFinishing());
        app.back();
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void leavingTheAppShowsTheSplashAndComingBackReloads() {
        AppDriver app = restart(activate()).press(300).menu(9);
        // Stopped but not destroyed, the activity puts the splash in place of its screen.
        app.controller.pause().stop();
        app.settle();
        assertNotNull(app.activity.findViewById(R.id.splash_screen_image));
        assertNull(app.activity.findViewById(R.id.header_title));

        // restart, start, resume is the order Android uses when a stopped activity comes back.
        app.controller.restart().start().resume();
        loaded(app);
        // The start again: the instance list.
        assertEquals(25, app.state());

        // closeInBackground: leaving ends the app.
        FlowManager.getActiveTable().getStatusStore().setServerTimeSynced(true);
        // Pausing alone is enough: ended already holds right after it.
        app.controller.pause();
        assertTrue(ended(app));
    }

    private static void shake(SensorManager sensors, Sensor accelerometer, int readings, int millisApart) {
        for (int i = 0; i < readings; i++) {
            // The clock moves before each reading, so the detector sees the gap; the reading
            // itself is always the same and only the gap differs between calls.
            ShadowSystemClock.advanceBy(Duration.ofMillis(millisApart));
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {30, 0, 0}).build());
        }
        // Runs what the detector posted, such as the popup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void shakeAndLongPressesOnTheActionsOpenTheEnablePopup() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Robolectric has no accelerometer by default; one is created and registered so the app
        // has a sensor to listen to.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(accelerometer).setName("Accelerometer");
        shadowOf(sensors).addSensor(accelerometer);
        AppDriver app = restart(activate()).press(300);

        // Readings under 100 ms apart are dropped: 6 give 3 hits; 3 more make the 6 that shake.
        shake(sensors, accelerometer, 6, 50);
        assertNull(app.dialog());
        // These three readings at 100 ms all count, which adds 3 hits to the earlier 3 to make 6.
        shake(sensors, accelerometer, 3, 100);
        AlertDialog popup = app.dialog();
        assertEquals("[Yes, No]", Arrays.toString(shadowOf(popup).getItems()));
        // Shakes are ignored while a dialog shows.
        shake(sensors, accelerometer, 6, 100);
        // The activity's alertDialog field still holds the same dialog, so the extra shake made no
        // new popup.
        assertSame(popup, app.activity.alertDialog);
        app.choose("No");
        assertNull(app.dialog());

        // A long press on each action button and on the separator: the same popup.
        List<View> pressable = new ArrayList<View>();
        int buttons = 0;
        for (View view : views(app)) {
            // The separator is the one long-pressable view that is not an ActionButton, hence
            // buttons + 1.
            buttons += view instanceof ActionButton ? 1 : 0;
            if (view.hasOnLongClickListeners()) {
                pressable.add(view);
            }
        }
        assertEquals(buttons + 1, pressable.size());
        for (View view : pressable) {
            view.performLongClick();
            app.settle();
            assertNotNull(app.dialog());
            app.choose("No");
        }
        assertEquals(1, app.state());

        // Yes activates the application the popup names.
        pressable.get(0).performLongClick();
        app.settle().choose("Yes");
        assertEquals(21, app.state());
        // No shake or long press here.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        for (View view : views(app)) {
            assertFalse(view.hasOnLongClickListeners());
        }
    }

    @Test
    public void inactivityTimeoutEndsTheCodeInputScreen() throws Exception {
        AppDriver app = activate();
        // The challenge/response input: with a password cached, the inactivity watch starts.
        assertEquals(6, app.press(101).state());
        // Timeline: 200 s, then a touch, then 200 s more; onUserInteraction restarts the count, so
        // only 200 s have passed since the touch.
        pass(200);
        app.activity.onUserInteraction();
        pass(200);
        // Real time lets the watcher thread check the moved clock; settle runs anything it posted.
        Thread.sleep(1500);
        app.settle();
        // 400 s on the screen, but a touch 200 s ago: still there.
        assertEquals(6, app.state());

        // The clock is now 300 s past the touch.
        pass(100);
        // 300 s without a touch: the watch goes back (command 0) to the actions.
        awaitScreen(app, 1);
    }

    @Test
    public void passwordCacheExpiryEndsTheSessionOfAReactivation() throws Exception {
        // The password is cached at clock time 0.
        AppDriver app = activate();
        // Clock time 200 s.
        pass(200);
        // Leaving the app drops the password; a second instance caches one again, for its full time.
        loaded(app.pauseAndResume()).press(25).press(1000);
        // The second activation caches the password again at 200 s.
        app.type(9, "7654321").type(3, "87654321").type(2, PIN).type(14, PIN).press(17).press(17);
        // 350 s after the first password was cached: its watcher, if still running, would act now.
        pass(150);
        Thread.sleep(1500);
        // With the password still cached, settings, command 14 and 1000 reach screen 9.
        assertEquals(9, app.menu(9).press(14).press(1000).state());
        // With the password cached, Back leaves the reactivation for the settings.
        assertEquals(2, app.back().state());

        app.press(14).press(1000);
        // The clock is now 650 s, 450 s after the second caching.
        pass(300);
        // The expiry watcher (it ticks each second) clears the password.
        for (int i = 0; i < 400 && PasswordHolder.hasPassword(); i++) {
            Thread.sleep(50);
        }
        // Now Back ends the session: the restart screen, whose Exit ends the app.
        app.back();
        assertEquals(31, app.state());
        app.press(0);
        assertTrue(ended(app));
    }
}
