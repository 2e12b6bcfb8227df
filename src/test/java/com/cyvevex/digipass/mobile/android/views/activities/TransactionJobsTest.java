package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import com.cyvevex.digipass.sdk.utils.qrcodescanner.ScanDriver;

import java.net.URLEncoder;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;

import server.StandInServer;
import unnamed.Account;
import unnamed.ActivationData;
import unnamed.AddInstancePage;
import unnamed.FlowManager;
import unnamed.PasswordHolder;
import unnamed.StorageManager;

/**
 * Transaction data signing, secure channel messages and app links in the running app, on an
 * instance the app activated online against the stand-in server, which issues the messages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.NotRooted.class, instrumentedPackages = {"unnamed.RootDetector", "com.cyvevex.digipass.sdk.utils.qrcodescanner"})
public class TransactionJobsTest {
    private static final String PASSWORD = "1234";
    private StandInServer server;
    // Replaced by open() on every link, so tearDown stops the activity currently in use.
    private AppDriver app;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer("src/main/assets/xml/en.xml");
        AppDriver.admin("/admin/user", "registrationId=R1&authorizationCode=A1&activationPassword=PW1&userId=alice");
        // Enabled once for all tests, since every scanned job starts the scanner.
        ScanDriver.enableCamera(true);
    }

    @After
    public void tearDown() {
        // Leaving the app ends its flows, which outlive the activity in the shared process.
        if (app != null) {
            app.controller.pause().stop();
        }
        server.stop();
    }

    /** First start: EULA accepted, online activation with the local password, its confirmation dismissed. */
    private void activated() {
        // Online mode 1001 with R1, A1 and PW1, the user registered in setUp.
        app = AppDriver.launch();
        app.press(17).press(1001);
        app.type(7, "R1").type(6, "A1").type(5, "PW1").press(17);
        app.type(2, PASSWORD).type(14, PASSWORD).press(17);
        assertEquals("Activation confirmed", app.error());
        app.dismiss();
        assertEquals(1, app.state());
    }

    /** Leaves the app and opens it from a link (the launch intent's data string). */
    private void open(String link) {
        // The current activity is paused and stopped first, so the link starts a new launch
        // instead of reaching the running one.
        app.controller.pause().stop();
        app = AppDriver.open(link);
    }

    /** The address the app handed to the browser or calling app last, or null. */
    private static String handedOff() {
        // The started intent is consumed, so each hand-off can be read once; a later call returns
        // null unless another activity was started.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getDataString();
    }

    /** A secure message the stand-in server issues (serial, type, text, encrypted). */
    private static String message(String form) throws Exception {
        // The form names the target serial, the message type, its text and optionally whether it
        // is encrypted; only the SECURE_MESSAGE element of the answer is returned.
        return AppDriver.element(AppDriver.admin("/admin/message", form), "SECURE_MESSAGE");
    }

    /** The serial number of a token the stand-in server gave another device. */
    private static String otherSerial() throws Exception {
        // Requests activation data for the same registration and reads its serial without
        // activating it in the app, so messages for that serial target a token this device does
        // not hold.
        return new ActivationData(AppDriver.element(AppDriver.admin("/activation", "registrationId=R1&authorizationCode=A1"), "XFAD")).getSerialNumber();
    }

    /** Scans the text with the scanner the current screen started, and hands its result back. */
    private void scan(String text) throws Exception {
        ShadowActivity shadow = shadowOf(app.activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        KillableQRCodeScannerSDKActivity scanner = Robolectric.buildActivity(KillableQRCodeScannerSDKActivity.class, started.intent).setup().get();
        ScanDriver.scanQrCode(scanner, text);
        shadow.receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        app.settle();
    }

    /** A transaction message text: header (slot 2, asks for a response code), content in base 40. */
    private static String transaction(String content) {
        // Forty symbols: digits, upper-case letters, space, '=', '&' and '%'. Content must use
        // only these, since indexOf gives -1 for any other character.
        String set = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ =&%";
        StringBuilder text = new StringBuilder(content);
        // Pads to whole groups of three, e.g. the 23 characters of PAY&AMOUNT=250&TO=ALICE become
        // 24.
        while (text.length() % 3 != 0) {
            text.append(' ');
        }
        StringBuilder hex = new StringBuilder("010080");
        for (int i = 0; i < text.length(); i += 3) {
            // Each group packs as (a*40+b)*40+c, at most 63999, so it fits four hex digits. For
            // example, PAY is (25*40+10)*40+34 = 40434, written as 9DF2.
            hex.append(String.format("%04X", (set.indexOf(text.charAt(i)) * 40 + set.indexOf(text.charAt(i + 1))) * 40 + set.indexOf(text.charAt(i + 2))));
        }
        return hex.toString();
    }

    @Test
    public void pendingTransactionIsSignedAndValidatedByTheServer() throws Exception {
        activated();
        // Both transactions are queued for the serial of the instance just activated.
        String serial = StorageManager.getActiveToken().getSerialNumber();
        AppDriver.admin("/admin/transaction", "serial=" + serial + "&field1=12345678&field2=250&field3=Rent");
        AppDriver.admin("/admin/transaction", "serial=" + serial + "&field1=87654321&field2=99&field3=Gas");

        // The list request carries the log-on code of the cached password; the server checks it.
        app.press(8);
        // Each queued transaction shows its three fields joined by newlines.
        assertEquals(13, app.state());
        assertTrue(app.texts().contains("12345678\n250\nRent"));
        assertTrue(app.texts().contains("87654321\n99\nGas"));
        app.press(200);
        assertEquals(8, app.state());
        assertTrue(app.texts().contains("Rent"));

        app.type(2, "0000").press(17);
        assertEquals("The validation of the password failed. Tries remaining: 2", app.error());
        app.dismiss();
        // The server only answers with its message for a signature it computed itself.
        app.type(2, PASSWORD).press(17);
        assertEquals("Transaction TX1 signed", app.error());
        app.dismiss();
        assertEquals(13, app.state());
        // Only the signed transaction leaves the list.
        assertTrue(app.texts().contains("87654321\n99\nGas"));
        assertFalse(app.texts().contains("12345678\n250\nRent"));

        // A single-instance profile (no AddInstance page) that launches the transactions at
        // start-up: leaving the list with no password cached starts them again.
        FlowManager.getActiveTable().getSettings().getPages().removeIf(page -> page instanceof AddInstancePage);
        FlowManager.getActiveTable().getApplications().setName("transactions");
        PasswordHolder.clearPassword();
        app.press(0);
        assertEquals(7, app.state());
        app.type(2, PASSWORD).press(17);
        assertEquals(13, app.state());
    }

    @Test
    public void scannedTransactionIsShownWithItsResponseCodeAlsoWhenEncrypted() throws Exception {
        activated();
        String serial = StorageManager.getActiveToken().getSerialNumber();
        String text = transaction("PAY&AMOUNT=250&TO=ALICE");

        app.press(28);
        scan(message("type=3&serial=" + otherSerial() + "&text=" + text));
        assertEquals("This transaction is not dedicated to your DIGIPASS.", app.error());
        app.dismiss();

        // The loop index is also the encrypted flag, 0 plain and 1 encrypted; the same text must
        // give the same response code either way.
        String[] codes = new String[2];
        for (int i = 0; i < 2; i++) {
            app.press(28);
            scan(message("type=3&serial=" + serial + "&text=" + text + "&encrypted=" + i));
            assertEquals(39, app.state());
            assertTrue(app.texts().containsAll(Arrays.asList("PAY", "AMOUNT", "250", "TO", "ALICE")));
            app.type(2, PASSWORD).press(17);
            assertEquals(40, app.state());
            // The response code is the first text shown that has exactly six digits.
            codes[i] = app.texts().stream().filter(t -> t.matches("[0-9]{6}")).findFirst().get();
            app.press(17);
            assertEquals(1, app.state());
        }
        assertEquals(codes[0], codes[1]);

        // A header with one item and no name: the item is shown too.
        app.press(28);
        scan(message("type=3&serial=" + serial + "&text=" + transaction("PAY&RENT")));
        assertTrue(app.texts().containsAll(Arrays.asList("PAY", "RENT")));
    }

    @Test
    public void protectedInstanceAnswersAScannedMessageThroughThePrompt() throws Exception {
        activated();
        // The same message is answered three times: with the password, through the prompt, and
        // once more with the prompt cancelled.
        String scanned = message("type=3&serial=" + StorageManager.getActiveToken().getSerialNumber() + "&text=" + transaction("PAY&AMOUNT=250"));
        app.press(28);
        scan(scanned);
        app.type(2, PASSWORD).press(17);
        String code = app.texts().stream().filter(t -> t.matches("[0-9]{6}")).findFirst().get();
        app.press(17);

        // Settings > Manage fingerprint protection > Yes on a device with a sensor
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        app.menu(9).press(800).choose("Yes");
        // Turning protection on first asks for the password; a wrong one is refused as elsewhere.
        app.type(2, "0000").press(17);
        assertEquals("The validation of the password failed. Tries remaining: 2", app.error());
        app.dismiss().type(2, PASSWORD).press(17);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        app.settle().press(0);

        app.press(28);
        scan(scanned);
        assertEquals(39, app.state());
        app.press(17);
        // The answer now goes through the biometric prompt instead of the password field, and it
        // must give the same code as with the password.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        app.settle();
        assertEquals(40, app.state());
        assertTrue(app.texts().contains(code));
        app.press(17).press(28);
        scan(scanned);
        app.press(17);
        // Cancelling the prompt is reported as a failed authentication.
        ShadowBiometricPrompt.cancelCurrentSession();
        app.settle();
        assertEquals("Authentication Failed.", app.error());
    }

    @Test
    public void deactivationMessageRemovesTheInstance() throws Exception {
        activated();
        Account account = app.manager().getSelectedCredential();
        ActivationData token = StorageManager.getActiveToken();
        String serial = token.getSerialNumber();

        app.press(28);
        // The deactivation message carries the token's sequence number as its text.
        scan(message("type=2&serial=" + serial + "&text=" + token.getSequenceNumber()));
        app.choose("Yes");
        // The account is gone from the in-memory state, and with no instance left the app is back
        // on the activation screen.
        assertFalse(StorageManager.getInstance().getState().getAccounts().contains(account));
        assertEquals(21, app.state());
        // Started again, the app finds no instance in its store: the activation again.
        app.controller.pause().stop().destroy();
        // The application's onCreate is run again before the new launch, so the store is read
        // afresh.
        RuntimeEnvironment.getApplication().onCreate();
        app = AppDriver.launch();
        assertEquals(21, app.state());
    }

    @Test
    public void instanceActivationMessageActivatesAnotherInstance() throws Exception {
        activated();
        // The provider gives this device a licence for a new instance; the secure channel brings it.
        String[] licence = AppDriver.element(AppDriver.admin("/license", "registrationId=R1&authorizationCode=A1"), "LICENSE_ACTIVATION_MESSAGE").split(":");
        app.press(28);
        scan(message("type=0&serial=" + licence[2]));
        assertEquals(35, app.state());
        // The device code is the first text shown that has exactly twelve digits.
        String deviceCode = app.texts().stream().filter(t -> t.matches("[0-9]{12}")).findFirst().get();
        // The user takes the device code to the provider and scans its answer.
        String message = AppDriver.element(AppDriver.admin("/instance", "serial=" + licence[2] + "&registrationId=R1&deviceCode=" + deviceCode),
                "INSTANCE_ACTIVATION_MESSAGE");
        app.press(17);
        scan(message);
        assertEquals(23, app.state());
        assertTrue(app.texts().contains(licence[2]));
        app.press(17);
        // The first instance stays and the new one is added.
        assertEquals(2, StorageManager.getInstance().getState().getAccounts().size());
    }

    @Test
    public void activationLinkFillsTheActivationScreen() throws Exception {
        activated();
        // An eight-digit serial breaks the seven-digit rule, so the auto-launch is refused.
        open("eximpass://offline?serialnumber=12345678&activationcode=87654321");
        assertEquals("An error occurred during the auto-launch process.", app.error());

        // The activation screen is reached even with an instance present, with both linked values
        // filled in.
        open("eximpass://offline?serialnumber=7654321&activationcode=87654321");
        assertEquals(9, app.state());
        assertTrue(app.texts().containsAll(Arrays.asList("7654321", "87654321")));
        app.type(2, PASSWORD).type(14, PASSWORD).press(17);
        assertEquals(23, app.state());
        assertTrue(app.texts().contains("ABC7654321"));
    }

    @Test
    public void profileLinkStartsItsCodeWithTheChallenge() throws Exception {
        activated();
        // A challenge link for the active token's serial opens its code screen (state 6) with the
        // challenge filled in.
        open("eximpass://challenge?serialnumber=" + StorageManager.getActiveToken().getSerialNumber() + "&challenge=12345");
        assertEquals(6, app.state());
        assertTrue(app.texts().contains("12345"));
        app.type(2, PASSWORD).press(17);
        assertEquals(18, app.state());
        assertTrue(app.texts().stream().anyMatch(t -> t.matches("[0-9]{6}")));
    }

    @Test
    public void appToAppSecureChannelAnswersThroughItsCallbacks() throws Exception {
        activated();
        String serial = StorageManager.getActiveToken().getSerialNumber();
        String callback = "http://127.0.0.1:18080/callback";
        // The error and cancel callbacks are URL-encoded query values. The success callback keeps
        // %_OTP_%, which the regex below expects to be replaced by a six-digit code.
        String callbacks = "&x-error=" + URLEncoder.encode(callback + "/error", "UTF-8") + "&x-cancel=" + URLEncoder.encode(callback + "/cancel", "UTF-8");
        String link = "eximpass://app2app_secure_channel?x-success=" + URLEncoder.encode(callback + "?otp=%_OTP_%", "UTF-8") + callbacks
                + "&secure_message=";
        String message = message("type=3&serial=" + serial + "&text=" + transaction("PAY&AMOUNT=250"));

        open(link + message);
        assertEquals(39, app.state());
        assertTrue(app.texts().containsAll(Arrays.asList("PAY", "AMOUNT", "250")));
        app.type(2, PASSWORD).press(17);
        assertTrue(handedOff().matches("http://127\\.0\\.0\\.1:18080/callback\\?otp=[0-9]{6}"));

        open(link + message);
        // Leaving the message screen without answering calls the cancel callback.
        app.press(0);
        assertEquals(callback + "/cancel", handedOff());

        // A message for another token's licence.
        open(link + message("type=3&serial=" + otherSerial() + "&text=" + transaction("PAY&AMOUNT=250")));
        assertEquals(callback + "/error?ErrorCode=6", handedOff());

        // A callback off the configured allow-list: the request is refused and nothing is called.
        open(link.replace(URLEncoder.encode(callback + "?", "UTF-8"), URLEncoder.encode(callback + "x?", "UTF-8")) + message);
        assertEquals("An error occurred during the auto-launch process.", app.error());
        assertEquals(null, handedOff());
    }
}
