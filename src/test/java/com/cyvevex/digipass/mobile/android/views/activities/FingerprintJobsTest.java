/*
 * Activates an instance (offline, or online through the server for the transaction test), then
 * turns on the sensor feature and drives the fingerprint settings. protect() enables protection
 * through the settings menu, the password and a successful prompt, and the tests then use the
 * prompt where the password would be asked. Each prompt is answered through
 * ShadowBiometricPrompt's current session, followed by settle so the app handles the answer.
 * Results are read from the first account in StorageManager's state.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.widget.TextView;

import com.EXIMpass.R;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBiometricPrompt;

import server.StandInServer;
import unnamed.Account;
import unnamed.StorageManager;

/**
 * Fingerprint protection on a device with a sensor, on an instance the app activated itself. The
 * sensor's answer is given from the test side through Robolectric's shadow of the platform's
 * biometric prompt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.NotRooted.class, instrumentedPackages = "unnamed.RootDetector")
public class FingerprintJobsTest {
    /**
     * Set only by the transaction test, which is why tearDown checks it before stopping.
     */
    private StandInServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Turns on the sensor of the device. */
    private static void withSensor() {
        // Declares the fingerprint feature through the shadow of the application's package
        // manager.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
    }

    /** Offline activation with password 1234 on a device with a fingerprint sensor; ends on the actions. */
    private static AppDriver activated() {
        AppDriver app = AppDriver.launch().press(17).press(1000);
        app.type(9, "1234567").type(3, "12345678").type(2, "1234").type(14, "1234").press(17).press(17);
        assertEquals(1, app.state());
        // The sensor is turned on only after activation, so activation itself runs on a device
        // without one.
        withSensor();
        return app;
    }

    private static Account instance() {
        // The first account in the store's state, the only one these tests create.
        return (Account) StorageManager.getInstance().getState().getAccounts().get(0);
    }

    /** The prompt shown now, with the text the fingerprint page gives it. */
    private static void assertPrompt() {
        assertEquals("Please scan your finger to protect your DIGIPASS", String.valueOf(ShadowBiometricPrompt.getCurrentPrompt().getDescription()));
    }

    /** Settings > Manage fingerprint protection > Yes, the local password, and the sensor recognises the finger. */
    private static void protect(AppDriver app) {
        // Menu 9, command 800, answered Yes; state 44 asks for the password before the prompt
        // appears.
        app.menu(9).press(800).choose("Yes");
        assertEquals(44, app.state());
        app.type(2, "1234").press(17);
        assertPrompt();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Settling lets the app handle the prompt's callback before the state is read.
        app.settle();
    }

    @Test
    public void protectionTurnsOnAndOffFromTheSettingsWithTheSensorsAnswer() {
        AppDriver app = activated();
        protect(app);
        // Back on state 2 with the flag set on the account in memory.
        assertEquals(2, app.state());
        assertTrue(instance().isBiometricUsed());

        // Saved: after a restart from the store it is turned off, as the popup now asks
        app.pauseAndResume();
        app.press(300).menu(9).press(800);
        // The same menu entry now opens a dialog whose custom title asks to deactivate.
        assertEquals("Do you want to deactivate biometric protection?", String.valueOf(((TextView) shadowOf(app.dialog()).getCustomTitleView()).getText()));
        // Each row carries the id of its command: "No" cancels.
        assertEquals("No", String.valueOf(((TextView) app.dialog().findViewById(R.id.command_cancel)).getText()));
        app.choose("Yes");
        assertPrompt();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        app.settle();
        assertEquals(2, app.state());
        // Reloading from storage makes the check read what was persisted rather than the account
        // held in memory.
        StorageManager.getInstance().loadFromStorage();
        assertFalse(instance().isBiometricUsed());
    }

    @Test
    public void protectedInstanceGetsItsCodeThroughThePromptAndNoneWhenItFails() {
        AppDriver app = activated();
        protect(app);
        // After a restart no password is cached: the one kept for the sensor comes from the store
        app.pauseAndResume();
        // No password asked for: the sensor stands in for it
        app.press(300).press(100);
        // The action's screen shows no password field text.
        assertFalse(app.texts().contains("Local password"));
        app.press(17);
        assertPrompt();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        app.settle();
        assertEquals(18, app.state());
        List<String> texts = app.texts();
        // Only the six-digit form of the code is checked, taken from the entry after its title.
        assertTrue(texts.get(texts.indexOf("Generated response:") + 1).matches("[0-9]{6}"));

        app.back().press(100).press(17);
        // Cancelling the prompt's session gives a failure message and no code.
        ShadowBiometricPrompt.cancelCurrentSession();
        app.settle();
        assertEquals("Authentication Failed.", app.error());
    }

    @Test
    public void protectedInstanceSignsAPendingTransactionThroughThePrompt() throws Exception {
        server = AppDriver.startServer("src/main/assets/xml/en.xml");
        AppDriver.admin("/admin/user", "registrationId=R1&authorizationCode=A1&activationPassword=PW1&userId=alice");
        AppDriver app = AppDriver.launch().press(17).press(1001);
        app.type(7, "R1").type(6, "A1").type(5, "PW1").press(17);
        // Online activation through the server, whose answer is dismissed before the sensor is
        // turned on.
        app.type(2, "1234").type(14, "1234").press(17).dismiss();
        withSensor();
        protect(app);
        app.press(0);
        // The server creates a pending transaction with three fields for the active token's
        // serial.
        AppDriver.admin("/admin/transaction", "serial=" + StorageManager.getActiveToken().getSerialNumber() + "&field1=12345678&field2=250&field3=Rent");

        // The list request's log-on code, then the signature: each through the prompt
        app.press(8);
        assertPrompt();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        app.settle().press(200);
        // State 8 shows the transaction and asks for no password before signing.
        assertEquals(8, app.state());
        assertFalse(app.texts().contains("Local password"));
        app.press(17);
        assertPrompt();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        app.settle();
        // The server only answers with its message for a signature it computed itself.
        assertEquals("Transaction TX1 signed", app.error());
    }
}
