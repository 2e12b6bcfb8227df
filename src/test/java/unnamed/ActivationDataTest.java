/*
 * Exercises the activation token under Robolectric. An activated token is stored as an account,
 * codes are computed through ActivationUtils, and the persisted dynamic vector is compared after
 * the store restarts. Parsing of activation data and of instance activation messages is judged by
 * the negative codes returned by the constructor and the parser. The password change is verified
 * by computing codes with OcraEngine from the token's static and dynamic vectors. Each test builds
 * its own token from OcraEngineTest.TEMPLATE, and the store test sets a fixed device id before
 * restarting.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The token in the app: codes through ActivationUtils move the stored token; the formats its
 * readers check (activation data, secure-channel messages); the local password change; root
 * detection's gates as written.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationDataTest {
    /** The template of OcraEngineTest (slot 2 is challenge/response) as activation data. */
    private static final String TEMPLATE = ActivationUtils.bytesToHex(OcraEngineTest.TEMPLATE);

    /**
     * Turns the constructor's outcome into one number, so each malformed case can be asserted on a
     * single line: 0 when the hex parses, otherwise the code carried by the CodedException.
     */
    private static int activationDataError(String xfad) {
        try {
            new ActivationData(xfad);
            return 0;
        } catch (CodedException e) {
            return e.code;
        }
    }

    @Test
    public void codesThroughActivationUtilsAreStoredWithTheAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The device id is set before the restart because restart returns the StorageManager that
        // the account is added to and later reloaded from.
        SecureStoreTest.setDevice(app, "android-id-1");
        StorageManager storage = SecureStoreTest.restart(app);
        ActivationData token = new ActivationData(OcraEngineTest.TEMPLATE).activate("ABC1234567", "12345678", "1234");
        Account account = new Account();
        account.setName(token.getSerialNumber());
        account.setInitialized(true);
        account.setSv(token.getStaticVector());
        account.setDv(token.getDynamicVector());
        // Adding the account to the state is what lets the restart below reload this same account
        // as entry 0 of getAccounts.
        storage.getState().addAccount(account);
        AbstractFlowManager.getInstance().setSelectedCredential(account);
        ActivationSection section = new ActivationSection();

        // Response-only codes move the event counter: two codes differ
        String first = ActivationUtils.computeSectionCode(section, 1, "1234", null, false).getName();
        // Two calls with identical arguments give different names only if the first call advanced
        // the stored counter.
        assertNotEquals(first, ActivationUtils.computeSectionCode(section, 1, "1234", null, false).getName());
        try {
            // Slot 2 takes the challenge array and a password. "0000" is not the password the
            // token was activated with, so the call throws ApiException instead of returning a
            // code.
            ActivationUtils.computeSectionCode(section, 2, "0000", new String[]{"1234"}, false);
            fail();
        } catch (ApiException e) {
            assertEquals("PasswordWrong", e.getErrorCode());
        }
        // After a restart the stored token goes on from the same state
        Account reloaded = (Account) SecureStoreTest.restart(app).getState().getAccounts().get(0);
        // The vectors must match byte for byte, including the counter moved by the two slot-1
        // codes.
        assertArrayEquals(account.getDv(), reloaded.getDv());
        // Called directly with a wrong password, the engine returns a LabeledPayloadException
        // rather than throwing it. Its offset is expected to be 1 after this single wrong attempt
        // on the reloaded state.
        LabeledPayloadException wrong = OcraEngine.computeOtp(reloaded.getSv(), reloaded.getDv(), 0, 2, "0000", null, false, null, false, new String[]{"1234"}, true, "1234", null, false, (byte) 0, false);
        assertEquals(1, wrong.getOffset());
    }

    @Test
    public void activationDataAndMessagesAreChecked() {
        // Each malformed input has its own code: empty text gives -4101, a non-hex body or a
        // changed leading byte gives -4102, and extra or missing bytes give -4103. Only the
        // untouched template yields 0.
        assertEquals(-4101, activationDataError(""));
        assertEquals(-4102, activationDataError("01ZZ"));
        assertEquals(-4102, activationDataError("02" + TEMPLATE.substring(2)));
        assertEquals(-4103, activationDataError(TEMPLATE + "00"));
        // Sixty hex digits are thirty bytes, fewer than the template holds, so truncation reports
        // the same length code as an appended byte.
        assertEquals(-4103, activationDataError(TEMPLATE.substring(0, 60)));
        assertEquals(0, activationDataError(TEMPLATE));

        // toString gives the text a scanner would deliver. Parsing it back must give type 2 and
        // text "7".
        String message = new InstanceActivationMessage(2, "ABC1234567", "ABC1234567", false, "7").toString();
        ParseResult parsed = TicketContext.parseTicket(message);
        assertEquals(0, parsed.getErrorCode());
        assertEquals(2, parsed.getResource().type);
        assertEquals("7", parsed.getResource().text);
        // Changing only the ":7:" field fails with -4303, unlike the short three-field text
        // (-4302) and null (-4301).
        assertEquals(-4303, TicketContext.parseTicket(message.replace(":7:", ":8:")).getErrorCode());
        assertEquals(-4302, TicketContext.parseTicket("2:ABC1234567:7").getErrorCode());
        assertEquals(-4301, TicketContext.parseTicket(null).getErrorCode());
    }

    @Test
    public void passwordChangeNeedsTheOldPassword() {
        ActivationData token = new ActivationData(OcraEngineTest.TEMPLATE).activate("ABC1234567", "12345678", "old");
        // A wrong old password returns -4021, the same code the engine returns below for a refused
        // password.
        assertEquals(-4021, token.changePassword("wrong", "new"));
        assertEquals(0, token.changePassword("old", "new"));
        String[] q = {"1234"};
        LabeledPayloadException withNew = OcraEngine.computeOtp(token.getStaticVector(), token.getDynamicVector(), 0, 2, "new", null, false, null, false, q, true, "1234", null, false, (byte) 0, false);
        assertEquals(0, withNew.getErrorCode());
        assertEquals(-4021, OcraEngine.computeOtp(token.getStaticVector(), token.getDynamicVector(), 0, 2, "old", null, false, null, false, q, true, "1234", null, false, (byte) 0, false).getErrorCode());
        // The key itself is unchanged: the same code as before the change
        ActivationData before = new ActivationData(OcraEngineTest.TEMPLATE).activate("ABC1234567", "12345678", "old");
        // Both tokens start from the same counter, so the names are equal only if the changed
        // token's key and counter match the fresh one's.
        assertEquals(OcraEngine.computeOtp(before.getStaticVector(), before.getDynamicVector(), 0, 2, "old", null, false, null, false, q, true, "1234", null, false, (byte) 0, false).getName(), withNew.getName());
    }

    @Test
    public void rootCheckFailsAsWritten() {
        // The signature keys and the message rule are empty, so no message gets past the rule
        assertEquals(-4602, RootChecker.check(null).getResult());
        // Null, a one-byte input and a long input each stop at a different result, so every check
        // has its own code.
        assertEquals(-4603, RootChecker.check("00").getResult());
        StringBuilder hex = new StringBuilder();
        // Appends "0A" until there are 300 hex characters (150 bytes), which gets the input past
        // the checks that reject null and the short "00".
        while (hex.length() < 300) {
            hex.append("0A");
        }
        assertEquals(-4604, RootChecker.check(hex.toString()).getResult());
    }
}
