/*
 * Each test starts a server with the multi-device profile and user R1/A1, launches apps through
 * started() so tearDown can pause and stop them, and drives activation by command ids and screen
 * states. scan() captures the scanner the app started for a result, feeds it text and returns its
 * result; licence and instance messages come from the server's admin endpoints. Results are
 * checked both in memory and through stored(), which reinitialises the secure store and reloads it
 * as on a fresh start.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import com.cyvevex.digipass.sdk.utils.qrcodescanner.ScanDriver;

import server.StandInServer;
import unnamed.AbstractFlowManager;
import unnamed.ActionButton;
import unnamed.Account;
import unnamed.ActivationData;
import unnamed.InstanceActivationMessage;
import unnamed.SecureStore;
import unnamed.StorageManager;

/**
 * Multi-device activation on the multi-device profile (xml/fr-FR.xml: licence online 1000,
 * offline 1001; one instance), against the stand-in server; reactivation, a second instance and
 * the choice between instances on the shipped standard profile; the configuration's limit on
 * instances.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.NotRooted.class, instrumentedPackages = {"unnamed.RootDetector", "com.cyvevex.digipass.sdk.utils.qrcodescanner"})
public class MultiDeviceJobsTest {
    // Started anew in setUp for every test and stopped in tearDown.
    private StandInServer server;
    // Static so the static helpers can register the apps they launch; tearDown clears it after
    // each test.
    private static final List<AppDriver> APPS = new ArrayList<AppDriver>();

    @Before
    public void setUp() throws Exception {
        // The camera is enabled so scanning screens can start the scanner activity.
        ScanDriver.enableCamera(true);
        server = AppDriver.startServer("src/main/assets/xml/fr-FR.xml");
        // The user has no activation password, which the test about codes without a local password
        // relies on.
        AppDriver.admin("/admin/user", "registrationId=R1&authorizationCode=A1&userId=alice");
    }

    @After
    public void tearDown() {
        // Leaving the app ends its flows, which outlive the activity in the shared process.
        for (AppDriver app : APPS) {
            // Pauses and then stops each launched app's controller.
            app.controller.pause().stop();
        }
        APPS.clear();
        server.stop();
    }

    private static AppDriver started(AppDriver app) {
        APPS.add(app);
        return app;
    }

    /** A fresh app on a device whose language picks the multi-device profile, past the EULA. */
    private static AppDriver launchMultiDevice() {
        // The qualifiers are set before launch so the device language picks the profile; command
        // 17 then leads to state 21.
        RuntimeEnvironment.setQualifiers("fr-rFR");
        AppDriver app = started(AppDriver.launch()).press(17);
        assertEquals(21, app.state());
        return app;
    }

    /** Scans text with the scanner the screen has started. */
    private static void scan(AppDriver app, String text) throws Exception {
        ShadowActivity shadow = shadowOf(app.activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // Fails naming the current state when the screen started no activity for a result.
        assertNotNull("no scanner on screen " + app.state(), started);
        ActivityController<KillableQRCodeScannerSDKActivity> scanner =
                Robolectric.buildActivity(KillableQRCodeScannerSDKActivity.class, started.intent).setup();
        ScanDriver.scanQrCode(scanner.get(), text);
        shadow.receiveResult(started.intent, shadowOf(scanner.get()).getResultCode(), shadowOf(scanner.get()).getResultIntent());
        // The scanner is taken down once its result is delivered, so it does not remain alive
        // during the next scan.
        scanner.pause().stop().destroy();
        app.settle();
    }

    /** Online licence activation (1000) with the user's credentials; the server's message at the end. */
    private static String activateOnline(AppDriver app) {
        // State 32 takes the registration id in field 7 and the authorization code in field 6. The
        // message text is returned while its dialog stays open, so callers dismiss it.
        app.press(1000);
        assertEquals(32, app.state());
        app.type(7, "R1").type(6, "A1").press(17);
        return app.error();
    }

    /** Offline activation (1000 on the standard profile) by serial suffix, then its post-activation code. */
    private static void activateOffline(AppDriver app, String suffix) {
        app.press(1000);
        // Types the serial suffix, a fixed code and the password twice; state 23 shows the
        // post-activation code, and command 17 leads on to state 1.
        app.type(9, suffix).type(3, "12345678").type(2, "1234").type(14, "1234").press(17);
        assertEquals(23, app.state());
        app.press(17);
        assertEquals(1, app.state());
    }

    /** Whether the screen shows the command (a button or list entry). */
    private static boolean offers(AppDriver app, int command) {
        // Breadth-first over the view tree. Children are added in the inner loop, whose condition
        // adds nothing for views that are not groups; returns true on the first ActionButton whose
        // action equals command.
        List<View> views = new ArrayList<View>(Arrays.asList(app.activity.getWindow().getDecorView()));
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ActionButton && ((ActionButton) views.get(i)).getAction() == command) {
                return true;
            }
            for (int j = 0; views.get(i) instanceof ViewGroup && j < ((ViewGroup) views.get(i)).getChildCount(); j++) {
                views.add(((ViewGroup) views.get(i)).getChildAt(j));
            }
        }
        return false;
    }

    private static List<String> serials(List accounts) {
        List<String> serials = new ArrayList<String>();
        for (Object account : accounts) {
            // Each entry is wrapped in ActivationData to read its serial, so every entry must be
            // an Account.
            serials.add(new ActivationData((Account) account).getSerialNumber());
        }
        return serials;
    }

    /** The serial numbers of the instances in the store, as the app reads it on its next start. */
    private static List<String> stored() {
        // Reinitialises the store and reloads it, so the list reflects what was persisted rather
        // than what is held in memory.
        SecureStore.initialize(RuntimeEnvironment.getApplication());
        StorageManager.getInstance().loadFromStorage();
        return serials(StorageManager.getInstance().getState().getAccounts());
    }

    @Test
    public void onlineLicenceThenInstanceActivationAtTheServer() throws Exception {
        AppDriver app = launchMultiDevice();
        // Only the entries of the profile's mode are offered.
        assertEquals(Arrays.asList("Activation multi-appareil (en ligne)", "Activation multi-appareil (hors ligne)"),
                app.texts().subList(1, 3));

        app.press(1000);
        app.type(7, "R1").type(6, "A2").press(17);
        // The wrong code A2 is refused and the state stays 32 with field 7 kept, so only field 6
        // is typed again.
        assertEquals("Registration identifier or authorization code not valid", app.error());
        app.dismiss();
        // The licence, the instance (activation data wrapped under this device's code) and the
        // post-activation code are the server's, checked by it.
        assertEquals(32, app.state());
        app.type(6, "A1").press(17);
        assertEquals("Activation confirmed", app.error());
        app.dismiss();
        assertEquals(1, app.state());
        Account instance = AbstractFlowManager.getInstance().getSelectedCredential();
        assertTrue(instance.isActivated());
        // The server's first instance serial is what was persisted.
        assertEquals(Arrays.asList("ABC0000001"), stored());
    }

    @Test
    public void offlineScannedLicenceGivesTheDeviceCodeForTheScannedInstanceMessage() throws Exception {
        AppDriver app = launchMultiDevice();
        app.press(1001);
        assertEquals(34, app.state());
        // A licence for another token group is refused, and the licence is scanned again.
        scan(app, new InstanceActivationMessage(1, "XYZ0000000", "XYZ0000001", false, "").toString());
        assertEquals("This activation message cannot be used with this device.", app.error());
        app.dismiss();
        assertEquals(34, app.state());
        // The provider's portal gives this device its licence.
        String licence = AppDriver.element(AppDriver.admin("/license", "registrationId=R1&authorizationCode=A1"), "LICENSE_ACTIVATION_MESSAGE");
        scan(app, licence);
        assertEquals(35, app.state());
        String deviceCode = null;
        // Keeps the last twelve-digit text on the screen, or null if there is none.
        for (String text : app.texts()) {
            deviceCode = text.matches("[0-9]{12}") ? text : deviceCode;
        }
        // The user takes the device code to the portal (which checks it) and scans its answer.
        String serial = licence.split(":")[2];
        String message = AppDriver.element(AppDriver.admin("/instance", "serial=" + serial + "&registrationId=R1&deviceCode=" + deviceCode),
                "INSTANCE_ACTIVATION_MESSAGE");
        app.press(17);
        assertEquals(36, app.state());
        scan(app, message);
        // Offline post-activation: the first code, with the serial number.
        assertEquals(23, app.state());
        assertTrue(app.texts().contains(serial));
        app.press(17);
        assertEquals(1, app.state());
        assertEquals(Arrays.asList(serial), stored());
    }

    /** The code the screen shows: its only six-digit text. */
    private static String code(AppDriver app) {
        assertEquals(18, app.state());
        String code = null;
        for (String text : app.texts()) {
            // Keeps the last six-digit text; the assertion below fails when there is none.
            code = text.matches("[0-9]{6}") ? text : code;
        }
        assertNotNull(code);
        return code;
    }

    @Test
    public void anInstanceActivatedWithoutALocalPasswordGivesItsCodesWithoutOne() throws Exception {
        AppDriver app = launchMultiDevice();
        assertEquals("Activation confirmed", activateOnline(app));
        // No field 2 is typed: an instance activated without a password asks for none.
        app.dismiss().press(100);
        code(app);
        app.back();
        app.press(101).type(100, "12345678").press(17);
        String response = code(app);
        app.back();
        app.press(101).type(100, "87654321").press(17);
        // A different challenge gives a different response.
        assertNotEquals(response, code(app));
    }

    @Test
    public void reactivationKeepsTheOneInstanceTheProfileAllows() throws Exception {
        AppDriver app = launchMultiDevice();
        assertEquals("Activation confirmed", activateOnline(app));
        app.dismiss();
        app.menu(9);
        assertEquals(2, app.state());
        // The settings on state 2 offer command 14 but not 25, since this profile allows one
        // instance.
        assertTrue(offers(app, 14));
        assertFalse(offers(app, 25));

        // Reactivate: a new licence and instance for the same instance.
        app.press(14);
        assertEquals(21, app.state());
        assertEquals("Activation confirmed", activateOnline(app));
        app.dismiss();
        assertEquals(1, app.state());
        // In memory, the one instance now carries the new serial.
        assertEquals(Arrays.asList("ABC0000002"), serials(StorageManager.getInstance().getState().getAccounts()));

        // An activation link for one more instance is refused.
        AppDriver link = started(AppDriver.open("eximpass://multiOnline?identifier=R1&authorizationcode=A1"));
        assertEquals("The Serial number is already activated.", link.error());
        // The persisted list is unchanged by the refused link.
        assertEquals(Arrays.asList("ABC0000002"), stored());
    }

    @Test
    public void closingAnErrorDuringReactivationKeepsTheInstanceAndScansAgain() throws Exception {
        AppDriver app = launchMultiDevice();
        assertEquals("Activation confirmed", activateOnline(app));
        // Reactivation through command 14 takes the offline path 1001, reaching state 34.
        app.dismiss().menu(9).press(14).press(1001);
        assertEquals(34, app.state());
        Account instance = AbstractFlowManager.getInstance().getSelectedCredential();
        // The clone keeps the bytes as they were before the failed scan for the comparison below.
        byte[] dv = instance.getDv().clone();

        scan(app, "not an activation image");
        assertEquals("Image is not a correct activation image.", app.error());
        app.dismiss();
        assertTrue(instance.isActivated());
        assertTrue(Arrays.equals(dv, StorageManager.getToken(instance).getDynamicVector()));
        assertEquals(Arrays.asList("ABC0000001"), stored());
        // A valid licence scanned afterwards still advances to state 35.
        scan(app, AppDriver.element(AppDriver.admin("/license", "registrationId=R1&authorizationCode=A1"), "LICENSE_ACTIVATION_MESSAGE"));
        assertEquals(35, app.state());
    }

    @Test
    public void reactivationASecondInstanceAndTheChoiceBetweenInstances() {
        AppDriver app = started(AppDriver.launch()).press(17);
        // No qualifiers are set here, so the standard profile applies.
        activateOffline(app, "0000001");

        app.menu(9);
        app.press(14);
        activateOffline(app, "0000002");
        // Reactivation replaced the serial rather than adding an instance.
        assertEquals(Arrays.asList("ABC0000002"), serials(StorageManager.getInstance().getState().getAccounts()));

        // Adding an instance (the configuration allows more than one).
        app.menu(9);
        // Command 25 is available on this profile and opens the activation list on state 21.
        app.press(25);
        assertEquals(21, app.state());
        activateOffline(app, "0000003");
        assertEquals(Arrays.asList("ABC0000002", "ABC0000003"), serials(StorageManager.getInstance().getState().getAccounts()));

        // Back from the home screen: the instances to choose from.
        app.back();
        // Going back from the home screen lands on state 25, the list of instances.
        assertEquals(25, app.state());
        // Each instance under its name (the serial number it was first activated with).
        assertTrue(app.texts().containsAll(Arrays.asList("ABC0000001", "ABC0000003")));
        app.press(300);
        assertEquals(1, app.state());
        // Choosing brings the app back to state 1 with ABC0000002 active, and both serials are
        // persisted.
        assertEquals("ABC0000002", StorageManager.getActiveToken().getSerialNumber());
        assertEquals(Arrays.asList("ABC0000002", "ABC0000003"), stored());
    }
}
