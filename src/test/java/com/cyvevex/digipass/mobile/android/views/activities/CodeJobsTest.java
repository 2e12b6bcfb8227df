/*
 * Drives the app through an offline activation with fixed serial, code and password, then presses
 * each action and compares what the screen, clipboard or started browser intent shows with a value
 * the test computes on its own side. ocra builds the HMAC-SHA1 challenge message and truncates the
 * digest, and signature builds a DES CBC-MAC over 8-byte field blocks and decimalises it; both
 * take their key from tokenKey. Every test starts with activated(), which must leave the app on
 * state 1 before any action is pressed. shown, view and clipboard read the results back, and
 * server is set only by the test that needs a live server.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyvevex.digipass.sdk.utils.qrcodescanner.ScanDriver;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import server.StandInServer;
import unnamed.DataFieldsActivation;
import unnamed.FlowManager;

/**
 * Codes of an instance the app activated itself, as a user gets them in the running app on the
 * shipped configuration (actions 100 one-time password, 101 challenge/response, 102 typed and
 * 103 scanned signature, 105 log-in checked by the server): each checked against a code the test
 * computes itself from the activation entries (RFC 6287 OCRA, DES CBC-MAC).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.NotRooted.class, instrumentedPackages = {"unnamed.RootDetector", "com.cyvevex.digipass.sdk.utils.qrcodescanner"})
public class CodeJobsTest {
    // Typed as the password and its confirmation at activation, then as each action's local
    // password.
    private static final String PIN = "1234";
    // Activation types only the characters from index 3 on, yet tokenKey hashes the whole value
    // and the first test expects the app to show it entire.
    private static final String SERIAL = "ABC1234567";
    // Typed as the activation code and hashed right after SERIAL to give the token key.
    private static final String CODE = "12345678";
    // Set only by the internal validation test and null in the others, which is why tearDown
    // checks it before stopping.
    private StandInServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Offline activation through the app with SERIAL and CODE; ends on the actions. */
    private static AppDriver activated() {
        // Fields are typed by numeric id: the serial suffix, the code, then the password twice;
        // two presses of command 17 follow, and the assertion pins the resulting state at 1, which
        // every test starts its actions from.
        AppDriver app = AppDriver.launch().press(17).press(1000);
        app.type(9, SERIAL.substring(3)).type(3, CODE).type(2, PIN).type(14, PIN).press(17).press(17);
        assertEquals(1, app.state());
        return app;
    }

    /** The token key of the offline activation: SHA-256 of serial and code, its first 16 bytes. */
    private static byte[] tokenKey() throws Exception {
        // Hashes the concatenation, for example "ABC1234567" followed by "12345678" in UTF-8, into
        // 32 bytes, of which only the first 16 are kept.
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((SERIAL + CODE).getBytes(StandardCharsets.UTF_8));
        byte[] key = new byte[16];
        System.arraycopy(hash, 0, key, 0, 16);
        return key;
    }

    /**
     * RFC 6287 OCRA with HMAC-SHA1 and a numeric question (counter -1: none): the truncated value,
     * whose last 6 digits are the code. The token's HMAC key is four zero bytes and its 16-byte key.
     */
    private static int ocra(String suite, long counter, String question) throws Exception {
        // The message is laid out as the suite in ASCII, one zero separator byte, an optional
        // 8-byte big-endian counter, then a fixed 128-byte question block.
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        msg.write(suite.getBytes(StandardCharsets.US_ASCII));
        msg.write(0);
        // A negative counter leaves the counter field out entirely; the challenge suite QN08
        // passes -1, while the response suite passes 2 or 3.
        if (counter >= 0) {
            msg.write(ByteBuffer.allocate(8).putLong(counter).array());
        }
        // Turns the decimal question into hex, so "12345678" becomes "bc614e"; an empty question
        // adds no digits and the block stays all zeros.
        StringBuilder q = new StringBuilder(question.isEmpty() ? "" : new BigInteger(question).toString(16));
        // Right-pads to 256 hex digits, i.e. 128 bytes, so the question sits at the left of the
        // block.
        while (q.length() < 256) {
            q.append('0');
        }
        // The leading "1" makes the number 2^1024 plus the padded value, so toByteArray returns
        // 129 bytes starting with 0x01. Skipping that byte keeps any leading zero bytes of the
        // question that BigInteger would otherwise drop, and leaves exactly 128 bytes.
        msg.write(new BigInteger("1" + q, 16).toByteArray(), 1, 128);
        byte[] key = new byte[20];
        // The 20-byte array keeps its first four bytes as allocated and takes the 16-byte token
        // key in bytes 4 to 19.
        System.arraycopy(tokenKey(), 0, key, 4, 16);
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        byte[] h = mac.doFinal(msg.toByteArray());
        // Dynamic truncation: the low 4 bits of byte 19 give an offset from 0 to 15, so the 4
        // bytes read always lie inside the 20-byte digest, and the mask drops the sign bit. A
        // value of 1234567890 gives the code 567890 through % 1000000 and the host code 34 through
        // / 1000000 % 100.
        return ByteBuffer.wrap(h, h[19] & 15, 4).getInt() & 0x7fffffff;
    }

    /** The signature of the token's slot 3: DES CBC-MAC over one 8-byte block a field, decimalised. */
    private static String signature(String... fields) throws Exception {
        // One 8-byte block per field, pre-filled with ASCII '0'. A field shorter than 8 characters
        // keeps '0' bytes at its end, and a longer one would run into the next block.
        byte[] blocks = new byte[8 * fields.length];
        java.util.Arrays.fill(blocks, (byte) '0');
        for (int f = 0; f < fields.length; f++) {
            for (int i = 0; i < fields[f].length(); i++) {
                // Only the low 6 bits of each character are kept. Digits and '.' keep their ASCII
                // value, so the '0' padding matches a typed '0', while letters drop to small
                // values: "REF7" gives 0x12 0x05 0x06 0x37 followed by four 0x30.
                blocks[8 * f + i] = (byte) (fields[f].charAt(i) & 63);
            }
        }
        Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
        // Uses the first 8 bytes of the token key, a zero IV and no padding; NoPadding accepts the
        // input because its length is always a multiple of 8.
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(tokenKey(), 0, 8, "DES"), new IvParameterSpec(new byte[8]));
        byte[] mac = des.doFinal(blocks);
        StringBuilder digits = new StringBuilder();
        // Only the last ciphertext block, the CBC-MAC, is decimalised.
        for (int i = mac.length - 8; i < mac.length; i++) {
            int b = mac[i] & 255;
            // Each byte becomes two digits. A high nibble from A to F drops by 10 through
            // subtracting 0xA0, then a low nibble from A to F drops by 10. So 0xFE becomes 0x5E,
            // then 0x54, giving "54", and 0xB7 gives "17"; of the 16 digits only the first 8 are
            // returned.
            b = b >= 0xA0 ? b - 0xA0 : b;
            b = (b & 15) >= 10 ? b - 10 : b;
            digits.append(b >> 4).append(b & 15);
        }
        return digits.substring(0, 8);
    }

    /** The text shown under a title on the screen. */
    private static String shown(AppDriver app, String title) {
        // Returns the entry right after the first occurrence of the title in screen text order;
        // the assertion lists every text when the title is absent, and a title in last place makes
        // get throw.
        List<String> texts = app.texts();
        assertTrue(title + " not in " + texts, texts.contains(title));
        return texts.get(texts.indexOf(title) + 1);
    }

    // Walks the tree breadth-first from the decor view, appending children to the list being
    // indexed so later passes visit them, and returns the first TextView whose whole text equals
    // text; otherwise it fails listing the screen's texts.
    private static TextView view(AppDriver app, String text) {
        List<View> all = new ArrayList<>();
        all.add(app.activity.getWindow().getDecorView());
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof ViewGroup) {
                for (int j = 0; j < ((ViewGroup) all.get(i)).getChildCount(); j++) {
                    all.add(((ViewGroup) all.get(i)).getChildAt(j));
                }
            }
            if (all.get(i) instanceof TextView && text.equals(((TextView) all.get(i)).getText().toString())) {
                return (TextView) all.get(i);
            }
        }
        throw new AssertionError("no " + text + " in " + app.texts());
    }

    private static String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        // Gives null while nothing has been copied; String.valueOf turns a clip with null text
        // into "null".
        return clipboard.hasPrimaryClip() ? String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()) : null;
    }

    // Casts the entry at index in the active table's application list, so an entry of another type
    // throws ClassCastException.
    private static DataFieldsActivation action(int index) {
        return (DataFieldsActivation) FlowManager.getActiveTable().getApplications().getApplications().get(index);
    }

    @Test
    public void responseOnlyCodeAfterTheLocalPasswordIsShownCopiedAndHandedToTheBrowser() throws Exception {
        AppDriver app = activated();
        // Action 100 first asks for the password in state 6 before any code is shown.
        app.press(100);
        assertEquals(6, app.state());
        app.type(2, PIN).press(17);

        // The activation showed the code of counter 1; this is the next one
        assertEquals(18, app.state());
        String otp = shown(app, "Generated response:");
        // Counter 2 with an empty question, reduced to 6 digits and zero-padded by %06d.
        assertEquals(String.format("%06d", ocra("OCRA-1:HOTP-SHA1-6:C-QN00", 2, "") % 1000000), otp);
        assertEquals(SERIAL, shown(app, "Serial number: "));
        assertFalse(app.texts().contains("Server response:"));
        // performLongClick returns true when the long press was handled, and the clipboard then
        // holds the code.
        assertTrue(view(app, otp).performLongClick());
        assertEquals(otp, clipboard());
        app.back();

        // Where the configuration forbids copying, a long press copies nothing
        FlowManager.getActiveTable().getStatusStore().setEnabled(false);
        // Running the action again advances to counter 3, as the next assertion checks.
        app.press(100).type(2, PIN).press(17);
        String next = shown(app, "Generated response:");
        assertEquals(String.format("%06d", ocra("OCRA-1:HOTP-SHA1-6:C-QN00", 3, "") % 1000000), next);
        view(app, next).performLongClick();
        // Compared with the first code: the clipboard still holds it, so the second long press
        // copied nothing.
        assertEquals(otp, clipboard());

        // No internal validation: the action hands the filled URL to the browser
        app.press(10);
        // No activity of the app is launched; the next started intent is an ACTION_VIEW whose URL
        // carries the full SERIAL and the second code, on the port the server of the last test
        // listens on.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:18080/login?serial=" + SERIAL + "&otp=" + next, browser.getDataString());
    }

    @Test
    public void challengeResponseIsCheckedThenShownWithItsHostCode() throws Exception {
        AppDriver app = activated();
        app.press(101);
        // Field 100 takes the challenge; three digits fall below the minimum of 4 and are refused
        // before the password is checked.
        app.type(100, "123").type(2, PIN).press(17);
        assertEquals("The minimal length for first data field is 4.", app.error());
        app.dismiss();

        // A wrong local password costs one of the token's 3 tries; the right one restores them
        app.type(100, "12345678").type(2, "0000").press(17);
        // The count starts at 3, so two wrong passwords leave 1; the right one must come before
        // the count runs out.
        assertEquals("The validation of the password failed. Tries remaining: 2", app.error());
        app.dismiss().type(2, "9999").press(17);
        assertEquals("The validation of the password failed. Tries remaining: 1", app.error());
        app.dismiss().type(2, PIN).press(17);

        assertEquals(18, app.state());
        // The QN08 suite has no counter (-1) and takes the typed challenge as its numeric
        // question.
        int value = ocra("OCRA-1:HOTP-SHA1-6:QN08", -1, "12345678");
        assertEquals(String.format("%06d", value % 1000000), shown(app, "Generated response:"));
        // The slot gives a two-digit host code, shown as the configuration asks
        String host = String.format("%02d", value / 1000000 % 100);
        assertEquals(host, shown(app, "Server response:"));
        assertTrue(view(app, host).performLongClick());
        assertEquals(host, clipboard());

        app.back();
        // A wrong password now reports 2 tries remaining, which shows the earlier right password
        // brought the count back to 3.
        app.press(101).type(100, "12345678").type(2, "0000").press(17);
        assertEquals("The validation of the password failed. Tries remaining: 2", app.error());
    }

    @Test
    public void emptyLocalPasswordIsRefusedWithoutUsingATry() throws Exception {
        AppDriver app = activated();
        // Command 17 is pressed without typing field 2.
        app.press(100).press(17);
        assertEquals("You must enter a local password.", app.error());
        app.dismiss().type(2, "0000").press(17);
        // Two tries remaining proves the empty attempt used none.
        assertEquals("The validation of the password failed. Tries remaining: 2", app.error());
    }

    @Test
    public void signatureOverTypedAndScannedDataFields() throws Exception {
        AppDriver app = activated();
        // Action 102 takes its three data fields in fields 100 to 102, and the signature runs over
        // them in that order.
        app.press(102).type(100, "ACCOUNT1").type(101, "125.00").type(102, "REF7").type(2, PIN).press(17);
        assertEquals(18, app.state());
        assertEquals(signature("ACCOUNT1", "125.00", "REF7"), shown(app, "Generated response:"));
        app.back();

        // With the camera enabled, action 103 starts the scanner for a result. The test builds
        // that scanner from the captured intent, scans the text with it and hands the result back
        // to the app's activity as the platform would.
        ScanDriver.enableCamera(true);
        app.press(103);
        ShadowActivity shadow = shadowOf(app.activity);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        KillableQRCodeScannerSDKActivity scanner = Robolectric.buildActivity(KillableQRCodeScannerSDKActivity.class, started.intent).setup().get();
        ScanDriver.scanQrCode(scanner, "DTF1=ACCOUNT1&DTF2=00012500&DTF3=EUR");
        shadow.receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // Settling lets the app act on the delivered result before the screen is read.
        app.settle();

        // The scanned fields are shown; the password signs them
        assertEquals(6, app.state());
        assertTrue(app.texts().contains("00012500"));
        app.type(2, PIN).press(17);
        // Signs the three scanned values in their field order.
        assertEquals(signature("ACCOUNT1", "00012500", "EUR"), shown(app, "Generated response:"));
    }

    @Test
    public void timedResponseEndsWhenItsCountdownRunsOut() throws Exception {
        AppDriver app = activated();
        // Sets a timeout of 1 on the first entry, and the action pressed next as 100 shows a
        // countdown.
        action(0).getOptions().setTimeout(1);
        app.press(100).type(2, PIN).press(17);
        assertEquals(18, app.state());
        assertTrue(app.texts().contains("Remaining time"));
        // Runs for at most 20 s of real time. Each pass advances the main looper's clock by 50 ms
        // and sleeps 20 ms of real time, so the countdown can run on either, and the loop ends
        // once the state leaves 18.
        long end = System.currentTimeMillis() + 20000;
        while (app.state() == 18 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // When the countdown runs out, the response screen closes and the app is back on the
        // actions.
        assertEquals(1, app.state());
    }

    @Test
    public void internalValidationSendsTheCodeToTheServerAndShowsItsAnswer() throws Exception {
        // The server listens on 18080 with the English profile template, and tearDown stops it.
        server = new StandInServer(18080, StandInServer.readTemplate("src/main/assets/xml/en.xml"));
        server.start();
        // Creates the user at the server with the registration id, authorization code and
        // activation password typed below.
        AppDriver.admin("/admin/user", "registrationId=R1&authorizationCode=A1&activationPassword=PW1&userId=alice");
        // Online activation, so that the server holds a copy of the token
        AppDriver app = AppDriver.launch().press(17).press(1001);
        app.type(7, "R1").type(6, "A1").type(5, "PW1").press(17);
        app.type(2, PIN).type(14, PIN).press(17).dismiss();
        assertEquals(1, app.state());

        app.press(105).type(2, PIN).press(17);
        // The server's verdict comes back through the app's message dialog, which error() reads.
        assertEquals("Code valid", app.error());
    }
}
