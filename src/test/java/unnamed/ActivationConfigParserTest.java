/*
 * Builds small configuration documents with doc() and reads them through
 * ActivationConfigParser.parse into a StoreHolder. The tests check how text lookups fall back from
 * a section to its parent and then to the status page, how text layouts style the items that name
 * their class, how URLs, data fields and code types are read, and which documents are rejected
 * with an ActivationException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The reading rules of the configuration parser on small documents.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ActivationConfigParserTest {

    /**
     * Five slots placed into a fixed skeleton; tail goes after General and before the closing
     * root. Tests pass "<BackwardCompatibility/>" as the tail, since a document without it is
     * rejected.
     */
    private static String doc(String activations, String actions, String settings, String general, String tail) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Cfg>\n <Info locale=\"en\"/>\n <Root policy=\"block\"/>\n"
                + " <Eula enabled=\"false\"/>\n <Select/>\n"
                + " <Activations staticVector=\"00\">" + activations + "</Activations>\n"
                + " <Applications><ActionsList>" + actions + "</ActionsList></Applications>\n"
                + " <Settings><SettingsList>" + settings + "</SettingsList></Settings>\n"
                + " <General>" + general + "</General>\n" + tail + "</Cfg>";
    }

    private static StoreHolder parse(String xml) throws ActivationException {
        // Encoded as UTF-8 to match the XML declaration.
        return ActivationConfigParser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void lookupsUseTheViewThenTheParentSectionThenTheStatusPage() throws Exception {
        StoreHolder table = parse(doc(
                "<View><Errors><E id=\"AuthorizationCodeEmpty\" value=\"Code needed\"/>"
                        + "<E id=\"CameraPermissionRequired\" value=\"Camera needed\"/></Errors></View>"
                        + "<ActivationsList><MultiDeviceActivation id=\"md\"><LicenseActivation>"
                        + "<View><Errors><E id=\"IdentifierEmpty\" value=\"Identifier needed\"/></Errors></View>"
                        + "</LicenseActivation></MultiDeviceActivation></ActivationsList>",
                "", "<RenameInstance/>",
                "<View><Errors><E id=\"HttpError\" value=\"HTTP %_ErrorCode_%\"/></Errors>"
                        + "<Labels><L id=\"Multi\" value=\"one\\ntwo\"/></Labels></View>",
                "<BackwardCompatibility/>"));

        // The Root element's policy attribute is read as the root action.
        assertEquals("block", table.getRootDetection().getRootAction());
        // The first entry of the ActivationsList, read as a MultiDeviceActivation.
        LicenseActivation license = ((MultiDeviceActivation) table.getActivationList().getItems().get(0)).getLicenseActivation();
        // the View replaces the constructor's text, other keys keep theirs
        assertEquals("Identifier needed", license.getError("IdentifierEmpty").getText());
        // A key the View does not mention keeps its default text.
        assertEquals("The identifier is invalid.", license.getError("IdentifierInvalid").getValue());
        // a key the section registers itself stays its own; other keys come from the Activations
        // section it belongs to, then from the status page
        assertEquals("You must enter an authorization code.", license.getError("AuthorizationCodeEmpty").getText());
        // Not set in the section's own View, so it comes from the Activations View.
        assertEquals("Camera needed", license.getError("CameraPermissionRequired").getText());
        // the status page is the General section; "\\n" in a value becomes a newline
        assertEquals("HTTP %_ErrorCode_%", license.getError("HttpError").getValue());
        // The XML holds a backslash followed by n, which the parser turns into a newline;
        // RenameInstance gets this label from the General View.
        assertEquals("one\ntwo", table.getSettings().getRenameInstance().getMessage("Multi").getText());
        // The document defines no PasswordEmpty, so this text is a default.
        assertEquals("You must enter a local password.", table.getSettings().getRenameInstance().getError("PasswordEmpty").getText());
        // An unknown key gives null rather than an exception.
        assertNull(license.getError("NoSuchKey"));
        // a settings page the document leaves out cannot be fetched
        try {
            // A settings page missing from the document throws IndexOutOfBoundsException instead
            // of returning null.
            table.getSettings().getBiometric();
            fail("no biometric page configured");
        } catch (IndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void textLayoutsStyleTheItemsThatNameTheirClass() throws Exception {
        // The class "big" connects the MenuItem and the Hint label to the text layout in General.
        StoreHolder table = parse(doc("<ActivationsList/>", "<Action id=\"otp\" cryptoAppIndex=\"4\"><View>"
                        + "<MenuItem value=\"OTP\" icon=\"otp.png\" class=\"big\"/>"
                        + "<Labels><L id=\"Hint\" value=\"x\" class=\"big\"/></Labels></View></Action>", "",
                "<Layout><TextLayouts><T class=\"big\" font=\"serif\" size=\"22\" bold=\"true\" align=\"right\" color=\"FF8000\"/>"
                        + "</TextLayouts></Layout>",
                "<BackwardCompatibility/>"));

        DataFieldsActivation action = (DataFieldsActivation) table.getApplications().getApplications().get(0);
        // cryptoAppIndex is read as the action's index.
        assertEquals(4, action.getIndex());
        assertEquals("OTP", action.getMenuItem().getDescription());
        assertEquals("otp.png", action.getMenuItem().getGraphicUri());
        TextStyle style = action.getLabel("Hint").getColor();
        assertEquals(22, style.getTextSize());
        assertTrue(style.isBold());
        // The test expects alignment 8 for align="right".
        assertEquals(8, style.getAlignment());
        // FF8000 is read as red 255, green 128 and blue 0.
        assertEquals(255, style.getColor().getRed());
        assertEquals(128, style.getColor().getGreen());
        assertEquals(0, style.getColor().getBlue());
        // The MenuItem also names class "big", so it gets the layout's font family.
        assertEquals("serif", action.getMenuItem().getStyle().getFontFamily());
    }

    @Test
    public void urlsDataFieldsAndCodeTypesAreRead() throws Exception {
        StoreHolder table = parse(doc("<ActivationsList/>",
                "<Action id=\"sign\" cryptoAppIndex=\"2\"><InputData inputType=\"image\" imageFormat=\"qrCode\">"
                        + "<InputDTF1 inputType=\"manual\"/><InputDTF2 runtimeData=\"serialNumberSuffix\"/></InputData>"
                        + "<OutputData internalValidation=\"true\"><URL method=\"POST\" value=\"http://h/v\">"
                        + "<P key=\"a\" value=\"1\"/><P key=\"b\" value=\"%_OTP_%\"/></URL></OutputData></Action>"
                        + "<Action id=\"otp\" cryptoAppIndex=\"1\"><InputData imageFormat=\"other\"/><OutputData/></Action>",
                "", "", "<BackwardCompatibility><ActivationResponse serverTime=\"st\" retCode=\"rc\"/></BackwardCompatibility>"));

        DataFieldsActivation sign = (DataFieldsActivation) table.getApplications().getApplications().get(0);
        // inputType "image" with imageFormat "qrCode" gives mode 0; imageFormat "other" gives mode
        // 2, as the otp action shows.
        assertEquals(0, sign.getMode());
        // The manual field gets a minimum length of 0; the serialNumberSuffix field gets lengths 1
        // to 2.
        assertEquals(0, sign.getDataFields()[0].getMinLength());
        assertEquals(1, sign.getDataFields()[1].getMinLength());
        assertEquals(2, sign.getDataFields()[1].getMaxLength());
        assertTrue(sign.isInteractive());
        // internalValidation="true" marks the output options as closed.
        assertTrue(sign.getOptions().isClosed());
        HttpRequest request = sign.getOptions().getDataSpec();
        assertEquals("POST", request.getMethod());
        assertEquals("http://h/v", request.getUrl());
        // Parameters are joined in document order as key=value pairs separated by '&', and the
        // %_OTP_% placeholder is kept as written.
        assertEquals("a=1&b=%_OTP_%", request.getBody());
        DataFieldsActivation otp = (DataFieldsActivation) table.getApplications().getApplications().get(1);
        assertEquals(2, otp.getMode());
        assertTrue(!otp.isInteractive());
        // The response key names come from the ActivationResponse attributes.
        assertEquals("st", table.getBackwardCompatibility().getResponseKeys().getServerTimeKey());
        assertEquals("rc", table.getBackwardCompatibility().getResponseKeys().getRetCodeKey());
    }

    @Test
    public void derivationViewAndUserCategoryWeightsAreReadAsWritten() throws Exception {
        StoreHolder table = parse(doc("<ActivationsList/>", "",
                "<RegenerateDerivationCode><OutputData displayed=\"true\"/><View title=\"Regenerate\">"
                        + "<Labels><L id=\"Hint\" value=\"Enter it\"/></Labels></View></RegenerateDerivationCode>",
                "<Functional><ScoreGeneration><UserCategory threshold=\"5\">"
                        + "<PasswordProtected weight=\"2\"/><BiometryProtected weight=\"3\"/></UserCategory></ScoreGeneration></Functional>",
                "<BackwardCompatibility/>"));

        DerivationPage derivation = table.getSettings().getDerivation();
        // The View's title attribute becomes the page title.
        assertEquals("Regenerate", derivation.getTitle());
        assertEquals("Enter it", derivation.getMessage("Hint").getText());
        // the biometry weight has its own field and leaves the password weight as written
        assertEquals(2.0, table.getStatusStore().getTransform().getScaleY(), 0.0);
    }

    @Test
    public void brokenDocumentsAreRejected() {
        // Each document breaks exactly one rule, so every rejection points to one cause.
        String[] broken = {
                // the root ends without the BackwardCompatibility section
                doc("<ActivationsList/>", "", "", "", ""),
                // a text layout without a class
                doc("<ActivationsList/>", "", "", "<Layout><TextLayouts><T size=\"9\"/></TextLayouts></Layout>", "<BackwardCompatibility/>"),
                // a colour written with '#'
                doc("<ActivationsList/>", "", "", "<Layout><ProgressBar color=\"#00FF00\"/></Layout>", "<BackwardCompatibility/>"),
                // not well-formed
                doc("<ActivationsList/>", "", "<ChangePassword>", "", "<BackwardCompatibility/>") };

        for (String xml : broken) {
            try {
                // Only an ActivationException counts; any other exception escapes and fails the
                // test.
                parse(xml);
                fail("accepted: " + xml);
            } catch (ActivationException expected) {
            }
        }
    }
}
