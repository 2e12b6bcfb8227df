/*
 * Drives action 103 through ActivatedRequestTest's host. Field 12 takes the scanned text, state 17
 * submits it, and the error message or null is read back. Malformed scans stay on screen 17. A
 * valid one shows screen 6, and then the password in field 2 leads to screen 18, whose response
 * must equal OcraEngine's slot-3 code over the three data fields.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The scanned-signature action (command 103 of the actions): the scanned code must hold every
 * data field the slot takes, within its lengths; a valid one is signed with the password.
 */
@RunWith(RobolectricTestRunner.class)
public class ChallengeResponseFlowTest {
    private Locale locale;
    private ActivatedRequestTest.Host host;

    @Before
    public void setUp() throws Exception {
        locale = Locale.getDefault();
        // Error texts are compared in English, so the default locale is fixed before the host
        // starts and is restored in tearDown.
        Locale.setDefault(Locale.US);
        host = ActivatedRequestTest.start();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private String scan(String text) {
        host.fields.put(12, text);
        host.fields.put(15, "0");
        // go returns the ErrorEvent when submission fails, so null means the scan was accepted.
        ErrorEvent error = host.go(17);
        return error == null ? null : error.getMessage();
    }

    @Test
    public void scannedDataFieldsAreCheckedThenSigned() {
        Account account = TransactionPresenterTest.activatedInstance("Work");
        ActivationData token = StorageManager.getToken(account);
        host.state = 1;
        host.go(103);
        host.assertScreen(17);

        assertEquals("The flashed image is invalid.", scan("DTF1=ACCOUNT1&DTF2=EUR"));
        // Both a scan with only two fields and a scan whose third field has nine characters give
        // the same invalid-image text.
        assertEquals("The flashed image is invalid.", scan("DTF1=ACCOUNT1&DTF2=00012500&DTF3=EURO12345"));
        host.assertScreen(17);

        assertNull(scan("DTF1=ACCOUNT1&DTF2=00012500&DTF3=EUR"));
        host.assertScreen(6);
        assertEquals("00012500", host.value("Data Field 2"));
        host.fields.put(2, ActivatedRequestTest.PASSWORD);
        host.go(17);
        host.assertScreen(18);
        assertEquals(OcraEngine.computeOtp(token.getStaticVector(), token.getDynamicVector(), 0, 3, ActivatedRequestTest.PASSWORD, null,
                false, null, false, new String[] { "ACCOUNT1", "00012500", "EUR" }, true, "ACCOUNT1", null, false, (byte) 0, false).getName(),
                host.value("Generated response:"));
    }
}
