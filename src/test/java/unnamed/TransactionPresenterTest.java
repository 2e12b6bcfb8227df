/*
 * Drives the secure-message action through the host from ActivatedRequestTest. A selected,
 * activated account is made, action 28 opens screen 38, and each message is put in field 12 and
 * run with action 17. The test then checks the ErrorEvent message that action returns, or null on
 * success. The error texts are compared in English, so the default locale is switched to US before
 * each test and restored after it. A valid deactivation message opens a popup, and the named
 * account is removed only once that popup is confirmed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The secure channel action (command 28 of the actions): a scanned deactivation message removes
 * the instance it names once confirmed; invalid messages give their configured errors.
 */
@RunWith(RobolectricTestRunner.class)
public class TransactionPresenterTest {
    private Locale locale;
    private ActivatedRequestTest.Host host;

    @Before
    public void setUp() throws Exception {
        locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
        host = ActivatedRequestTest.start();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /** An instance activated from the test template, selected. */
    static Account activatedInstance(String name) {
        // The account gets the vectors of the template activated with serial ABC1234567 and code
        // 12345678, and becomes the selected credential, so messages for that serial are addressed
        // to it.
        ActivationData token = new ActivationData(OcraEngineTest.TEMPLATE).activate("ABC1234567", "12345678", ActivatedRequestTest.PASSWORD);
        Account account = new Account();
        account.setName(name);
        account.setSv(token.getStaticVector());
        account.setDv(token.getDynamicVector());
        account.setInitialized(true);
        StorageManager.getInstance().getState().addAccount(account);
        AbstractFlowManager.getInstance().setSelectedCredential(account);
        return account;
    }

    private String scan(InstanceActivationMessage message) {
        host.fields.put(12, message.toString());
        ErrorEvent error = host.go(17);
        return error == null ? null : error.getMessage();
    }

    @Test
    public void deactivationMessageRemovesTheInstanceItNames() {
        Account account = activatedInstance("Work");
        // The instance index carried in a deactivation message is the token's sequence number, as
        // read through StorageManager.getToken.
        int index = StorageManager.getToken(account).getSequenceNumber();
        host.state = 1;
        host.go(28);
        host.assertScreen(38);

        String message = new InstanceActivationMessage(2, "ABC1234567", "ABC1234567", false, "" + index).toString();
        // Replacing the last character with the other of '0' and '1' changes exactly one
        // character; for example, a message ending in 0 now ends in 1, and this must be reported
        // as altered.
        host.fields.put(12, message.substring(0, message.length() - 1) + (message.endsWith("0") ? "1" : "0"));
        assertEquals("The message you are scanning has been altered.", host.go(17).getMessage());
        assertEquals("This transaction is not dedicated to your DIGIPASS.",
                scan(new InstanceActivationMessage(3, "XYZ1234567", "XYZ1234567", false, "")));
        // The serial is right, but index + 1 names no instance held here.
        assertEquals("The DIGIPASS instance you want to delete is not on this device.",
                scan(new InstanceActivationMessage(2, "ABC1234567", "ABC1234567", false, "" + (index + 1))));
        // Rejected messages leave the flow on screen 38.
        host.assertScreen(38);

        assertEquals(null, scan(new InstanceActivationMessage(2, "ABC1234567", "ABC1234567", false, "" + index)));
        assertEquals("popup_deactivation", host.popup.getPopupId());
        assertTrue(host.popup.getTitle().contains("Work"));
        // The deactivation waits for this second action 17, the popup's confirmation; only then is
        // the account removed.
        AbstractFlowManager.getInstance().handleAction(17);
        assertTrue(!StorageManager.getInstance().getState().getAccounts().contains(account));
        // With no instance left, the activation starts over (on a new, empty instance).
        host.assertScreen(21);
    }
}
