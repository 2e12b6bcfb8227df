package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import com.cyvevex.digipass.sdk.utils.qrcodescanner.ScanDriver;

import server.StandInServer;
import unnamed.AbstractFlowManager;
import unnamed.Account;
import unnamed.ActivationData;
import unnamed.ActivationRoot;
import unnamed.ActivationUtils;
import unnamed.FlowManager;
import unnamed.OcraEngine;
import unnamed.SecureStore;
import unnamed.StandardActivationMode;
import unnamed.StorageManager;

/**
 * Standard activation as a user does it in the running app, on the shipped configuration (offline
 * 1000, online 1001, scanned code 1002 on the start screen): offline by serial and activation
 * code, online through the registration server (the stand-in), by a scanned code; and the
 * configured refusals of wrong entries.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.NotRooted.class, instrumentedPackages = {"unnamed.RootDetector", "com.cyvevex.digipass.sdk.utils.qrcodescanner"})
public class StandardActivationJobsTest {
    // Typed as both the password and its confirmation; firstCode activates the expected token with
    // the same value, so codes only compare equal if the app used it too.
    private static final String PIN = "1234";
    // Set only by startServer, so it stays null in offline tests; this is why tearDown checks
    // before stopping.
    private StandInServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Launches the app, accepts the EULA and chooses the activation (1000 + its index). */
    private static AppDriver start(int activation) {
        // The press must land on the activation screen (state 21) before a mode can be chosen; the
        // assertion stops the test early if the EULA step failed.
        AppDriver app = AppDriver.launch().press(17);
        assertEquals(21, app.state());
        // A negative argument presses nothing and leaves the app on the activation screen, e.g.
        // start(-1) for tests that change the configuration first, while start(1000) picks the
        // offline mode.
        return activation < 0 ? app : app.press(activation);
    }

    /** The instances the store holds, read back as after the app restarts. */
    private static List reloaded() {
        // The store is initialised again and reloaded, so the list reflects what was written
        // rather than only what the running flow holds.
        SecureStore.initialize(RuntimeEnvironment.getApplication());
        StorageManager.getInstance().loadFromStorage();
        return StorageManager.getInstance().getState().getAccounts();
    }

    /** The one instance the store holds after a restart, activated. */
    private static Account stored() {
        List accounts = reloaded();
        assertEquals(1, accounts.size());
        // The only account's token must be configured, so a half-finished activation that still
        // got saved fails here rather than at the serial check.
        assertTrue(StorageManager.getToken((Account) accounts.get(0)).isConfigured());
        return (Account) accounts.get(0);
    }

    private static String serial(Account account) {
        return StorageManager.getToken(account).getSerialNumber();
    }

    /** Provisions the stand-in server (started on the configuration's address) with one user. */
    private void startServer() throws Exception {
        // The server is given the template read from the same en.xml the app runs on.
        server = new StandInServer(18080, StandInServer.readTemplate("src/main/assets/xml/en.xml"));
        server.start();
        // The one user the online tests use: R1 and A1 as registration id and authorization code,
        // PW1 as activation password, alice as user id. The tests type exactly these values.
        AppDriver.admin("/admin/user", "registrationId=R1&authorizationCode=A1&activationPassword=PW1&userId=alice");
    }

    /** The scanner the app started: shows it a QR code holding text (null: its back key), then returns. */
    private static void scan(AppDriver app, String text) throws Exception {
        ShadowActivity shadow = shadowOf(app.activity);
        // Takes the pending start-for-result the app issued for the scanner; it is consumed, so
        // every scan needs its own start by the app.
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // setup() runs the scanner through create, start and resume, so it is ready to take a
        // code.
        KillableQRCodeScannerSDKActivity scanner = Robolectric.buildActivity(KillableQRCodeScannerSDKActivity.class, started.intent).setup().get();
        if (text == null) {
            scanner.onBackPressed();
        } else {
            ScanDriver.scanQrCode(scanner, text);
        }
        // Passes the scanner's own result code and data back to the app activity. settle then lets
        // the app act on it before the caller asserts.
        shadow.receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        app.settle();
    }

    /** The first code of a token activated from template with these entries (slot 1). */
    private static String firstCode(byte[] template, String serial, String code, String challenge) {
        ActivationData token = new ActivationData(template).activate(serial, code, PIN);
        // Without a challenge the array is null and its flag false; with one, e.g. 55667788, the
        // array holds that single string and the flag is true.
        String[] values = challenge == null ? null : new String[] {challenge};
        return OcraEngine.computeOtp(token.getStaticVector(), token.getDynamicVector(), 0, 1, PIN, null, false, null, false,
                values, values != null, challenge, null, false, (byte) 0, false).getName();
    }

    private static byte[] shippedTemplate() {
        // The active configuration keeps the activation template as hex in the label of its
        // activation list, so edits written back with setLabel are seen here too.
        return ActivationUtils.hexToBytes(FlowManager.getActiveTable().getActivationList().getLabel());
    }

    @Test
    public void offlineActivationShowsTheFirstCodeThenTheActionsAndStoresTheInstance() {
        AppDriver app = start(1000);
        assertEquals(9, app.state());
        byte[] template = shippedTemplate();

        // Seven-digit serial, eight-digit activation code, then the password and its confirmation.
        // The serial typed as 1234567 is expected back as ABC1234567.
        app.type(9, "1234567").type(3, "12345678").type(2, PIN).type(14, PIN).press(17);

        // The offline post-activation popup: the first code of the new token and its serial.
        assertEquals(23, app.state());
        List<String> texts = app.texts();
        // The code shown is the text right after its label. Recomputing it from the same template
        // and entries shows that the app activated the same token.
        assertEquals(firstCode(template, "ABC1234567", "12345678", null), texts.get(texts.indexOf("Generated response:") + 1));
        assertEquals("ABC1234567", texts.get(texts.indexOf("Serial number: ") + 1));
        // Dismissing the popup leads to state 1, and the stored instance is checked only after
        // that.
        app.press(17);
        assertEquals(1, app.state());
        assertEquals("ABC1234567", serial(stored()));
    }

    @Test
    public void activationLinkOnAFreshAppRunsItsActivation() {
        // Only the EULA is accepted before leaving, so the links below open on an app with no
        // instance.
        start(-1).controller.pause().stop();
        // A link that needs an instance goes to the activation screen.
        AppDriver app = AppDriver.open("eximpass://challenge?serialnumber=ABC6543210&challenge=12345");
        assertEquals(21, app.state());
        app.controller.pause().stop();

        // An eight-digit serial is refused at launch, while the seven-digit one below is accepted,
        // matching the length rule of the entry screen.
        app = AppDriver.open("eximpass://offline?serialnumber=65432109&activationcode=75319864");
        assertEquals("An error occurred during the auto-launch process.", app.error());
        app.controller.pause().stop();

        app = AppDriver.open("eximpass://offline?serialnumber=6543210&activationcode=75319864");
        // The link already filled the serial and activation code, so only the password fields are
        // typed.
        assertEquals(9, app.state());
        app.type(2, PIN).type(14, PIN).press(17);
        assertEquals(23, app.state());
        app.press(17);
        assertEquals("ABC6543210", serial(stored()));
    }

    @Test
    public void offlineActivationTakesTheErcUserIdAndChallengeTheConfigurationAsksFor() {
        AppDriver app = start(-1);
        // User id and ERC asked for; a token whose first application takes a 4..8-digit challenge.
        ActivationRoot root = FlowManager.getActiveTable().getActivationList();
        // All configuration edits come before press(1000), so the offline screen opens on the
        // changed configuration.
        root.setSelected(true);
        ((StandardActivationMode) root.getActivationEntries().get(0)).getData().getSettings().setAnimated(true);
        byte[] template = shippedTemplate();
        // The template bytes are edited in place and stored back as hex. firstCode receives the
        // same edited bytes, so the expected code follows the changed token.
        template[13] = 8;
        template[39 + 3] = 1;
        template[39 + 8] = 4;
        template[39 + 16] = 8;
        root.setLabel(ActivationUtils.bytesToHex(template));
        app.press(1000);

        // Everything but the user id and challenge is filled, so the first submit fails on the
        // missing user id.
        app.type(9, "7654321").type(3, "87654321").type(8, "erc42").type(2, PIN).type(14, PIN);
        app.press(17);
        assertEquals("You must enter a user identifier.", app.error());
        // A three-digit challenge is below the minimum of four.
        app.dismiss().type(4, "alice").type(11, "123");
        app.press(17);
        assertEquals("The minimal length for the challenge is 4.", app.error());
        // Eight digits is the top of the 4..8 range and is accepted.
        app.dismiss().type(11, "55667788").press(17);

        assertEquals(23, app.state());
        List<String> texts = app.texts();
        assertEquals(firstCode(template, "ABC7654321", "87654321", "55667788"), texts.get(texts.indexOf("Generated response:") + 1));
        app.press(17);
        assertEquals(1, app.state());
        Account account = stored();
        assertEquals("alice", account.getUserId());
        assertEquals("ABC7654321", serial(account));
    }

    @Test
    public void offlineEntriesAreRefusedWithTheConfiguredMessages() {
        AppDriver app = start(1000);
        // Each row holds serial, activation code, password, confirmation and the expected message.
        // Each row breaks one field of an otherwise valid entry, so its message names exactly that
        // rule.
        String[][] rows = {
            {"", "12345678", PIN, PIN, "You must enter a serial number."},
            {"123456", "12345678", PIN, PIN, "The serial number has an invalid length (it should be 7)."},
            {"1234567", "1234567", PIN, PIN, "The activation code has an invalid length."},
            {"1234567", "12345678", PIN, "4321", "The confirmation password does not match to the password."},
        };
        for (String[] row : rows) {
            app.type(9, row[0]).type(3, row[1]).type(2, row[2]).type(14, row[3]).press(17);
            assertEquals(row[4], app.error());
            app.dismiss();
            // After every refusal the app stays on the offline screen (state 9), so the next row
            // is entered on the same screen.
            assertEquals(9, app.state());
        }
        // No refused entry may leave an instance in the store.
        assertTrue(reloaded().isEmpty());
    }

    @Test
    public void onlineActivationGetsItsDataFromTheRegistrationServerAndTheServerConfirmsIt() throws Exception {
        startServer();
        AppDriver app = start(1001);
        assertEquals(10, app.state());
        // Registration id, authorization code and activation password, in that order, as
        // provisioned in startServer.
        app.type(7, "R1").type(6, "A1").type(5, "PW1").press(17);
        // The activation data's key is wrapped under the activation password: the local password follows.
        assertEquals(12, app.state());
        app.type(2, PIN).type(14, PIN).press(17);

        // The server found the new token's first code right.
        assertEquals("Activation confirmed", app.error());
        app.dismiss();
        assertEquals(1, app.state());
        Account account = stored();
        assertEquals("ABC0000001", serial(account));
        assertEquals("alice", account.getUserId());
        assertTrue(account.isPostAct());
    }

    @Test
    public void onlineEntriesAndServerErrorsAreRefused() throws Exception {
        startServer();
        AppDriver app = start(1001);
        // The activation password is left out so that its presence check fails first.
        app.type(7, "R1").type(6, "A1").press(17);
        assertEquals("You must enter an activation password.", app.error());
        // A2 is not a registered authorization code, so the server refuses it and the app stays on
        // the online screen.
        app.dismiss().type(6, "A2").type(5, "PW1").press(17);
        assertEquals("Registration identifier or authorization code not valid", app.error());
        app.dismiss();
        assertEquals(10, app.state());

        // A wrong activation password unwraps a wrong key: the server refuses its code.
        app.type(6, "A1").type(5, "PW2").press(17);
        // The password step is still reached; the wrong key only shows when the server checks the
        // code.
        app.type(2, PIN).type(14, PIN).press(17);
        assertEquals("Code not valid", app.error());
        app.dismiss();
        // Not confirmed (destroyOnFailure): the next start drops the instance and offers the activations again.
        app.pauseAndResume();
        assertEquals(21, app.state());
        assertTrue(reloaded().isEmpty());
    }

    @Test
    public void scannedActivationCodeActivatesAfterTheLocalPassword() throws Exception {
        // The scanner can only open while ScanDriver reports a camera.
        ScanDriver.enableCamera(true);
        AppDriver app = start(1002);
        assertEquals(16, app.state());
        // SN carries the serial and AC the activation code.
        scan(app, "SN=ABC7654321&AC=87654321");

        // The code's content is shown for the local password.
        assertEquals(15, app.state());
        assertTrue(app.texts().contains("ABC7654321"));
        app.type(2, PIN).type(14, PIN).press(17);
        assertEquals(1, app.state());
        // The token made from the code's serial and activation code.
        ActivationData expected = new ActivationData(shippedTemplate()).activate("ABC7654321", "87654321", PIN);
        // Compares dynamic vectors instead of codes: the stored one must equal that of a token
        // activated directly from the scanned serial and code with the same password.
        assertTrue(Arrays.equals(expected.getDynamicVector(), stored().getDv()));
    }

    @Test
    public void scannerErrorIsShownAndANewScanActivates() throws Exception {
        ScanDriver.enableCamera(true);
        AppDriver app = start(1000);
        // The offline activation and its popup give the app one instance, so the scanned
        // activation later adds a second.
        app.type(9, "1234567").type(3, "12345678").type(2, PIN).type(14, PIN).press(17).press(17);
        app.menu(9).press(25).press(1002);
        // The camera is gone when the scanner starts: it ends at once with its error result.
        ScanDriver.enableCamera(false);
        ShadowActivity shadow = shadowOf(app.activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // Only create() runs here, unlike setup() in scan: with the camera disabled the scanner
        // finishes while it is created, so its result is already set.
        KillableQRCodeScannerSDKActivity scanner = Robolectric.buildActivity(KillableQRCodeScannerSDKActivity.class, started.intent).create().get();
        shadow.receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        app.settle();
        assertEquals("ErrorCode=-4502", app.error());
        app.dismiss();
        // After the error the app is back in the settings (state 2).
        assertEquals(2, app.state());

        ScanDriver.enableCamera(true);
        app.press(25).press(1002);
        scan(app, "SN=ABC7654321&AC=87654321");
        app.type(2, PIN).type(14, PIN).press(17);
        assertEquals(1, app.state());
        // Two instances are stored: the offline one and the scanned one.
        assertEquals(2, reloaded().size());
    }

    @Test
    public void scannedWrongCodeIsRefusedAndCancellingTheScanGoesBack() throws Exception {
        ScanDriver.enableCamera(true);
        AppDriver app = start(1000);
        app.type(9, "1234567").type(3, "12345678").type(2, PIN).type(14, PIN).press(17).press(17);
        // Settings (menu 9), add an instance (25), by a scanned code: its code is not numeric.
        app.menu(9);
        assertEquals(2, app.state());
        app.press(25).press(1002);
        assertEquals(16, app.state());
        // The activation code ends in F, which is not a digit.
        scan(app, "SN=ABC7654321&AC=8765432F");
        assertEquals("The flashed image is invalid.", app.error());
        // Closing the message scans again; cancelling the scanner goes back to the settings, where
        // the first instance is still the one in use.
        app.dismiss();
        // Null presses the scanner's back key instead of scanning.
        scan(app, null);
        assertEquals(2, app.state());
        // Both the selected credential and the stored instance keep the first serial, so the
        // refused scan changed neither.
        assertEquals("ABC1234567", serial(AbstractFlowManager.getInstance().getSelectedCredential()));
        assertEquals("ABC1234567", serial(stored()));
    }
}
