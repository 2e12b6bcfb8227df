/*
 * Drives the multi-device activation screens in the French locale through ActivatedRequestTest's
 * host, starting from screen 21 of the default flow. Action 1000 opens the online licence screen,
 * where credentials are validated before any request. Action 1001 opens the offline path: the
 * scanned licence message leads to screen 35, which shows the device code, and the next instance
 * message carries activation data wrapped under that code. The final response is compared with an
 * OcraEngine code from a token activated directly with the same serial and seed.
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
 * Multi-device activation on the multi-device profile (fr-FR): the licence
 * credentials and messages are checked with their configured texts; offline, the licence message
 * gives the device code and the instance message wrapped under it activates the instance.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseActivationStateTest {
    private Locale locale;
    private ActivatedRequestTest.Host host;

    @Before
    public void setUp() throws Exception {
        locale = Locale.getDefault();
        // fr-FR selects the multi-device profile, so the locale is set before the host starts and
        // the default flow opens screen 21.
        Locale.setDefault(Locale.FRANCE);
        host = ActivatedRequestTest.start();
        AbstractFlowManager.getInstance().startDefaultFlow();
        host.assertScreen(21);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    private String scan(String text) {
        // Unlike the signing scan, no field 15 is set here. go(17) submits the text and returns
        // the error, if any.
        host.fields.put(12, text);
        ErrorEvent error = host.go(17);
        return error == null ? null : error.getMessage();
    }

    @Test
    public void onlineLicenceCredentialsAreCheckedBeforeAnyRequest() {
        host.go(1000);
        host.assertScreen(32);
        // Each submit checks one rule in order: an empty identifier, then an identifier containing
        // a space, then a missing authorization code.
        assertEquals("You must enter an identifier.", host.go(17).getMessage());
        host.fields.put(7, "user 1");
        assertEquals("The identifier is invalid.", host.go(17).getMessage());
        host.fields.put(7, "user1");
        assertEquals("You must enter an authorization code.", host.go(17).getMessage());
        host.assertScreen(32);
    }

    @Test
    public void offlineLicenceAndInstanceMessagesActivateTheInstance() {
        host.go(1001);
        host.assertScreen(34);
        assertEquals("Image is not a correct activation image.", scan("not a message"));
        // A well-formed message for other serials gets the device text, which differs from the
        // text for unparsable input.
        assertEquals("This activation message cannot be used with this device.",
                scan(new InstanceActivationMessage(1, "XYZ0000000", "XYZ7654321", false, "").toString()));

        assertNull(scan(new InstanceActivationMessage(1, "ABC0000000", "ABC7654321", false, "").toString()));
        host.assertScreen(35);
        String deviceCode = ActivationHandler.deviceCode("ABC7654321");
        boolean shown = false;
        // Searches the screen's label items for the device code derived from the serial.
        for (Object item : host.screen.getItems()) {
            shown |= item instanceof LabelItem && deviceCode.equals(((LabelItem) item).getLabel().getText());
        }
        assertEquals(true, shown);
        host.go(17);
        host.assertScreen(36);

        // The server's answer: the activation data, its key wrapped under the device code.
        byte[] seed = ActivationData.codeKey("ABC7654321", "seed");
        String xfad = ActivationData.buildActivationData(OcraEngineTest.TEMPLATE, "ABC7654321", seed, deviceCode);
        // Type 0 carries the activation data, and accepting it moves to screen 23, where the
        // generated response is shown.
        assertNull(scan(new InstanceActivationMessage(0, "ABC0000000", "ABC7654321", false, xfad).toString()));
        host.assertScreen(23);
        // The expected token is activated from the plain template with the same seed and no
        // password, so its first slot-1 code must equal the one the app produced.
        ActivationData expected = new ActivationData(OcraEngineTest.TEMPLATE).activate("ABC7654321", "seed", null);
        assertEquals(OcraEngine.computeOtp(expected.getStaticVector(), expected.getDynamicVector(), 0, 1, null, null, false, null,
                false, null, false, null, null, false, (byte) 0, false).getName(), host.value("Generated response:"));
    }
}
