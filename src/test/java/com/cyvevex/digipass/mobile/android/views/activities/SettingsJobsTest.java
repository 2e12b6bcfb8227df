package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import server.StandInServer;
import unnamed.Account;
import unnamed.ActionButton;
import unnamed.OcraEngine;
import unnamed.PickerController;
import unnamed.RootDetector;
import unnamed.StorageManager;

/**
 * The settings menu in the running app, on an instance the app activated offline itself: each
 * page the configuration offers, reached from the menu through DigipassActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SettingsJobsTest.Verdict.class, instrumentedPackages = "unnamed.RootDetector")
public class SettingsJobsTest {
    /** The root-detection verdict given from the test side: 1 not rooted (default), 2 rooted. */
    @Implements(RootDetector.class)
    public static class Verdict {
        /**
         * Static so the test and the shadow instance that Robolectric creates share it; tearDown
         * sets it back to 1.
         */
        static byte mode = 1;

        @Implementation
        protected byte getMode() {
            // The app's own detection never runs; the value of mode is the verdict.
            return mode;
        }
    }

    /**
     * Only the time-synchronisation test creates one; it stays null otherwise, hence the check in
     * tearDown.
     */
    private StandInServer server;

    @After
    public void tearDown() {
        Verdict.mode = 1;
        if (server != null) {
            server.stop();
        }
    }

    /** First start, EULA accepted, offline activation of ABC1234567 with password 1234, then the settings. */
    private static AppDriver activatedSettings() {
        AppDriver app = launch();
        app.press(17).press(1000);
        app.type(9, "1234567").type(3, "12345678").type(2, "1234").type(14, "1234");
        app.press(17);
        assertEquals(23, app.state());
        // Settings open from menu item 9 as screen 2.
        app.press(17).menu(9);
        assertEquals(2, app.state());
        return app;
    }

    private static Account instance() {
        // Index 0 is the first stored account.
        return (Account) StorageManager.getInstance().getState().getAccounts().get(0);
    }

    /** The value shown right after a label (a row of the instance information). */
    private static String after(AppDriver app, String label) {
        List<String> texts = app.texts();
        assertTrue(label + " in " + texts, texts.contains(label));
        // A row's value is the next text after its label in layout order; when the label is
        // missing, the assert message lists every text.
        return texts.get(texts.indexOf(label) + 1);
    }

    /** Presses the button or list entry showing the label. */
    private static AppDriver pressLabel(AppDriver app, String label) {
        for (ActionButton button : buttons(app)) {
            // contentEquals compares against the button's CharSequence text, and the first match
            // in layout order wins.
            if (label.contentEquals(button.getText())) {
                // The press is sent as the button's command number, not as a click.
                return app.press(button.getAction());
            }
        }
        throw new AssertionError("no entry " + label + " in " + app.texts());
    }

    /** The buttons and list entries on screen, in layout order. */
    private static List<ActionButton> buttons(AppDriver app) {
        List<ActionButton> found = new ArrayList<ActionButton>();
        List<View> all = new ArrayList<View>();
        all.add(app.activity.getWindow().getDecorView());
        // Only views that are not ViewGroups are collected; groups are only walked into.
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) all.get(i)).getChildCount(); j++) {
                    all.add(((ViewGroup) all.get(i)).getChildAt(j));
                }
            } else if (all.get(i) instanceof ActionButton) {
                found.add((ActionButton) all.get(i));
            }
        }
        return found;
    }

    /** Starts the app once its first load (on another thread) has run. */
    private static AppDriver launch() {
        AppDriver app = AppDriver.launch();
        // activity.ready turns true once the first load has run.
        waitFor(app, () -> app.activity.ready);
        return app;
    }

    /** Leaves the app and comes back (the flow restarts from the store) once the app's load has run. */
    private static void restart(AppDriver app) {
        app.pauseAndResume();
        waitFor(app, () -> app.activity.ready);
    }

    /** Settles the app until the condition holds (work started on another thread may begin late). */
    private static void waitFor(AppDriver app, java.util.function.BooleanSupplier condition) {
        // At most 500 rounds of 10 ms, about 5 seconds; an interrupt is re-flagged rather than
        // lost.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            app.settle();
        }
        // The message gives the screen, the texts and any error, to show where the app stopped.
        assertTrue("screen " + app.state() + " " + app.texts() + " " + app.error(), condition.getAsBoolean());
        // One more settle runs whatever was posted along with the condition.
        app.settle();
    }

    /** The time shift the instance information shows, to the given seconds. */
    private static void assertShift(long expected, long tolerance, AppDriver app) {
        long shown = Long.parseLong(after(app, "Client/Server time shift: "));
        // The shift is in seconds; with an expected 3600 and a tolerance of 5, any shown value
        // from 3595 to 3605 passes.
        assertTrue(expected + " ~ " + shown, Math.abs(expected - shown) <= tolerance);
    }

    private static void changePassword(AppDriver app, String oldPassword, String newPassword, String confirmation) {
        app.press(13);
        assertEquals(3, app.state());
        // Fields 0, 1 and 14 take the old password, the new one and the confirmation; 17 submits,
        // and the caller checks the outcome.
        app.type(0, oldPassword).type(1, newPassword).type(14, confirmation).press(17);
    }

    private static String refusal(AppDriver app) {
        String message = app.error();
        // A null error means no dialog, so reaching here without a refusal fails the test.
        assertNotNull("no refusal on screen " + app.state(), message);
        // Dismissed so the next step acts on the screen and not on the dialog.
        app.dismiss();
        return message;
    }

    @Test
    public void changePasswordRefusesEachWrongInputThenOnlyTheNewPasswordWorks() {
        AppDriver app = activatedSettings();
        // The checks run in the order empty old, empty new, mismatch, then wrong old; field values
        // stay between presses, so each later step changes only one field.
        changePassword(app, "", "5678", "5678");
        assertEquals("You must enter the old local password.", refusal(app));
        assertEquals(3, app.state());
        app.type(0, "1234").type(1, "").press(17);
        assertEquals("You must enter a new local password.", refusal(app));
        app.type(1, "5678").type(14, "5679").press(17);
        assertEquals("The confirmation password does not match to the password.", refusal(app));
        app.type(0, "9999").type(14, "5678").press(17);
        assertEquals("The validation of the old local password failed.", refusal(app));
        app.type(0, "1234").press(17);
        assertNull(app.error());
        assertEquals(2, app.state());

        // The old password no longer opens the token, the new one does
        changePassword(app, "1234", "4321", "4321");
        assertEquals("The validation of the old local password failed.", refusal(app));
        app.type(0, "5678").press(17);
        assertNull(app.error());
        assertEquals(2, app.state());
        // Three wrong old passwords use up the token's tries: then even the right one is refused
        changePassword(app, "1", "1111", "1111");
        refusal(app);
        app.press(17);
        refusal(app);
        app.press(17);
        assertEquals("The validation of the old local password failed.", refusal(app));
        app.type(0, "5678").press(17);
        assertEquals("The application has been locked. It must be reactivated.", refusal(app));
    }

    @Test
    public void renameRefusesEmptyAndUsedNamesAndKeepsTheNewName() {
        AppDriver app = activatedSettings();
        app.press(26);
        assertEquals(26, app.state());
        // A name of only spaces counts as empty.
        app.type(13, "  ").press(17);
        assertEquals("You must enter a DIGIPASS name.", refusal(app));
        app.type(13, "DIGIPASS+").press(17);
        assertEquals("The DIGIPASS name you entered is already used.", refusal(app));
        app.type(13, "Work").press(17);
        assertEquals(2, app.state());
        assertEquals("Work", instance().getName());
        app.press(26);
        assertTrue(app.texts().contains("Work"));
        // Command 0 leaves the page without submitting, and the stored name stays.
        app.press(0);
        assertEquals(2, app.state());
        assertEquals("Work", instance().getName());

        // A second instance (named after its serial) may not take the first one's name
        app.press(25).press(1000);
        app.type(9, "7654321").type(3, "87654321").type(2, "1234").type(14, "1234").press(17);
        // With two instances, command 26 first shows the instance list (25) to choose which one to
        // rename.
        app.press(17).menu(9).press(26);
        assertEquals(25, app.state());
        pressLabel(app, "ABC7654321");
        assertEquals(26, app.state());
        app.type(13, "Work").press(17);
        assertEquals("The DIGIPASS name you entered is already used.", refusal(app));
        app.type(13, "Home").press(17);
        assertEquals(2, app.state());
        assertEquals("Home", ((Account) StorageManager.getInstance().getState().getAccounts().get(1)).getName());
    }

    @Test
    public void deleteAsksFirstThenRemovesTheInstanceAndOffersActivation() {
        AppDriver app = activatedSettings();
        app.press(27);
        // The question is in the dialog's custom title view, not in its message.
        String question = String.valueOf(((TextView) shadowOf(app.dialog()).getCustomTitleView()).getText());
        assertEquals("You are about to definitely destroy your DIGIPASS 'ABC1234567'. Do you confirm?", question);
        app.choose("No");
        assertEquals(1, StorageManager.getInstance().getState().getAccounts().size());
        Account deleted = instance();
        app.press(27).choose("Yes");
        // Gone from the store; the activation screen is back, with only its new, empty instance
        for (Object left : StorageManager.getInstance().getState().getAccounts()) {
            // != compares identity: the deleted object is gone, and any account left has no getSv
            // value.
            assertTrue(left != deleted && ((Account) left).getSv() == null);
        }
        assertEquals(21, app.state());
        assertTrue(app.texts().contains("Offline activation"));
    }

    @Test
    public void instanceInformationShowsTheInstancesValues() {
        AppDriver app = activatedSettings();
        app.press(12);
        assertEquals(4, app.state());
        assertEquals("ABC1234567", after(app, "Serial number: "));
        // The post-activation code was the first code of application 1
        assertEquals("1", after(app, "Application 1 counter: "));
        assertEquals("0", after(app, "Application 2 counter: "));
        assertEquals("0", after(app, "Client/Server time shift: "));
        assertEquals("4.6.4", after(app, "Build: "));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // Parsed as GMT; it must be within 300000 ms (5 minutes) of the test's own clock.
        long shown = format.parse(after(app, "Phone GMT time: "), new java.text.ParsePosition(0)).getTime();
        assertTrue(Math.abs(System.currentTimeMillis() - shown) < 300000);
        app.press(0);
        assertEquals(2, app.state());
    }

    @Test
    public void onlineAndOfflineTimeSynchronisationSetTheTimeShift() throws Exception {
        server = new StandInServer(18080, StandInServer.readTemplate("src/main/assets/xml/en.xml"));
        server.setClockOffset(3600);
        server.start();
        AppDriver app = activatedSettings();
        app.press(16);
        // Command 16 synchronises online; the outcome comes as a dialog, read through error.
        waitFor(app, () -> "Time synchronized".equals(app.error()));
        app.dismiss();
        app.press(12);
        assertShift(3600, 5, app);

        // Offline: the server time picked as date and time (GMT); Cancel keeps the shift
        app.press(0).press(15);
        assertEquals(22, app.state());
        app.press(0).press(12);
        assertShift(3600, 5, app);
        app.press(0).press(15);
        PickerController.getDatePicker().updateDate(2031, Calendar.MARCH, 4);
        PickerController.getTimePicker().setHour(5);
        PickerController.getTimePicker().setMinute(6);
        Calendar picked = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        picked.clear();
        picked.set(2031, Calendar.MARCH, 4, 5, 6);
        // Expected shift in seconds, with each time truncated to whole seconds: a pick 1000 s
        // after now gives 1000. The tolerance of 65 below covers the seconds the picker keeps plus
        // the run time.
        long expected = picked.getTimeInMillis() / 1000 - System.currentTimeMillis() / 1000;
        app.press(17);
        assertEquals(2, app.state());
        app.press(12);
        // The picker sets the minute; the seconds are those of the moment it was changed
        assertShift(expected, 65, app);
    }

    @Test
    public void languageSwitchesTheTextsAndStaysAfterRestart() {
        AppDriver app = activatedSettings();
        // Command 400 opens the language list (27); choosing français returns to settings with
        // French texts.
        app.press(400);
        assertEquals(27, app.state());
        pressLabel(app, "français");
        assertEquals(2, app.state());
        assertTrue(app.texts().toString(), app.texts().contains("À propos"));
        assertFalse(app.texts().contains("About"));
        // After leaving and coming back, the start shows the list (25), and the texts stay French
        // because the choice was stored.
        restart(app);
        assertEquals(25, app.state());
        pressLabel(app, "ABC1234567");
        assertTrue(app.texts().toString(), app.texts().contains("Mot de passe à usage unique"));
        app.menu(9);
        assertTrue(app.texts().contains("À propos"));
    }

    @Test
    public void providerInformationAndHelpPages() {
        AppDriver app = activatedSettings();
        app.press(11);
        assertEquals(14, app.state());
        assertTrue(app.texts().contains("\nAuthenticator\n\nExample provider\n\nWeb: http://127.0.0.1:18080/"));
        app.press(0);
        // Offline help of the settings list
        pressLabel(app, "About");
        assertEquals(43, app.state());
        assertTrue(app.texts().contains("Settings help."));
        app.press(0);
        assertEquals(2, app.state());

        // Online help: the activation screen of a new instance hands its URL to the browser
        app.press(25);
        assertEquals(21, app.state());
        // Command 2000 starts a VIEW intent; Robolectric records it instead of opening a browser.
        app.press(2000);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1:18080/help?version=4.6.4", intent.getDataString());
    }

    @Test
    public void regeneratedDerivationCodeComesFromTheDerivationApplication() {
        AppDriver app = activatedSettings();
        // Command 19 shows the derivation code on screen 24 while a password is cached.
        app.press(19);
        assertEquals(24, app.state());
        String code = after(app, "Generated response:");
        Account account = instance();
        // The expected code is computed again with OcraEngine.computeOtp from the account's getSv
        // and getDv values and the password, and getName of the result holds it.
        assertEquals(OcraEngine.computeOtp(account.getSv(), account.getDv(), 0, 100, "1234", null, false, null, false, null, false, null, null, false, (byte) 0, false).getName(), code);
        assertEquals(8, code.length());
        assertEquals("ABC1234567", after(app, "Serial number: "));
        app.press(17);
        assertEquals(2, app.state());
        // Regenerated: the same code again
        app.press(19);
        assertEquals(code, after(app, "Generated response:"));

        // After a restart no password is cached: it is asked for (field 2) and checked first
        restart(app);
        // After the restart, command 19 first shows the password screen 19, since nothing is
        // cached.
        app.press(300).menu(9).press(19);
        assertEquals(19, app.state());
        app.type(2, "9999").press(17);
        // A wrong password uses up one try, and the message gives the count left.
        assertEquals("The validation of the password failed. Tries remaining: 2", refusal(app));
        app.type(2, "1234").press(17);
        assertEquals(24, app.state());
        assertEquals(code, after(app, "Generated response:"));
    }

    @Test
    public void withoutASensorBiometricProtectionIsNotOffered() {
        AppDriver app = activatedSettings();
        List<Integer> commands = new ArrayList<Integer>();
        for (ActionButton button : buttons(app)) {
            commands.add(button.getAction());
        }
        // Command 800 and its label are both absent.
        assertFalse(commands.contains(800));
        assertFalse(app.texts().contains("Manage fingerprint protection"));
        // The other configured pages are there
        assertTrue(commands.containsAll(java.util.Arrays.asList(11, 12, 13, 15, 16, 19, 26, 27, 400)));
        assertFalse(instance().isBiometricUsed());
        // Nor asked for at the next start: the instances are listed at once
        restart(app);
        assertNull(app.dialog());
        assertEquals(25, app.state());
        // isBiometricAsked stays false: the start asked nothing.
        assertFalse(instance().isBiometricAsked());
    }

    @Test
    public void rootedDeviceUnderTheIgnorePolicyRunsOn() {
        // Verdict mode 2 makes the device read as rooted; the app still shows the EULA with no
        // error and goes on to the activation list.
        Verdict.mode = 2;
        AppDriver app = launch();
        assertNull(app.error());
        assertEquals(5, app.state());
        app.press(17);
        assertEquals(21, app.state());
    }
}
