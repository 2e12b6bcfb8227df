/*
 * Runs the standard activation flow from start to end. start() resets the secure store, loads the
 * tables and writes the test template as hex into the activation list's label, then attaches a
 * Host that the flows report to. Tests fill Host.fields by field id, submit with command 17 or go
 * back with 0, and read the outcome from the recorded screen id, error or screen items and from
 * the account that StorageManager stored. AbstractFlowManagerTest uses the same Host as its
 * screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The standard activation through the flow manager on the shipped configuration, with the test
 * token template: the offline screen's checks give their configured texts, a valid entry activates
 * the instance and shows its first code, the split password screen activates with the entries.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivatedRequestTest {
    /**
     * Used as the password and its confirmation, and again when the expected first code is
     * computed.
     */
    static final String PASSWORD = "1234";

    /** The activity as the flows see it: remembers what was shown; the test fills the fields. */
    static final class Host implements ActivityHost {
        /**
         * Filled by the test and keyed by field id; a field that was never put reads as null.
         */
        final Map<Integer, String> fields = new HashMap<>();
        /**
         * The id of the shown screen, set both by showScreen and by setScreenState.
         */
        int state;
        ScreenModel screen;
        PopupMessage popup;
        ErrorEvent error;
        boolean exited;

        public String getInputValue(int fieldId) {
            return fields.get(fieldId);
        }

        public int getScreenState() {
            return state;
        }

        public void setScreenState(int screenState) {
            state = screenState;
        }

        public void exit() {
            exited = true;
        }

        public void showScreen(ScreenModel model) {
            screen = model;
            // The state follows the model's own id, so tests can check the screen without
            // inspecting the model.
            state = model.getScreenId();
        }

        public void showError(ErrorEvent event) {
            // Progress events are skipped, so they never hide or replace the last real error.
            if (!event.isProgress()) {
                error = event;
            }
        }

        public void showPopup(PopupMessage message) {
            popup = message;
        }

        public void dismissProgress() {
        }

        /** The action, and the error it gave (null for none). */
        ErrorEvent go(int command) {
            // Reset first, so the result reflects only this command.
            error = null;
            AbstractFlowManager.getInstance().handleNavigation(command);
            return error;
        }

        void assertScreen(int screenId) {
            // On failure, the assertion message carries the error's id and text, if there is one.
            assertEquals(error == null ? null : error.getErrorId() + ": " + error.getMessage(), screenId, state);
        }

        String text(int fieldId) {
            for (Object item : screen.getItems()) {
                // Only FieldItem entries are matched; the text is what the screen shows in that
                // field.
                if (item instanceof FieldItem && ((FieldItem) item).getId() == fieldId) {
                    return ((FieldItem) item).getText();
                }
            }
            // A missing field fails the test and names the shown screen.
            throw new AssertionError("no field " + fieldId + " on screen " + state);
        }

        /** The value under a title: a DualLabel, or (copyable values) the label after the title's. */
        String value(String title) {
            List items = screen.getItems();
            for (int i = 0; i < items.size(); i++) {
                Object item = items.get(i);
                if (item instanceof DualLabel && title.equals(((DualLabel) item).getTitle().getText())) {
                    return ((DualLabel) item).getValue().getText();
                }
                if (item instanceof LabelItem && title.equals(((LabelItem) item).getLabel().getText())) {
                    // Takes the item that follows the title; a title in last place throws
                    // IndexOutOfBoundsException, and a non-LabelItem there throws
                    // ClassCastException.
                    return ((LabelItem) items.get(i + 1)).getLabel().getText();
                }
            }
            throw new AssertionError("no " + title + " on screen " + state);
        }
    }

    private Locale locale;
    private Host host;

    /** Loads the shipped configuration with the test template as its token section. */
    static Host start() throws Exception {
        // The device identity is set before the store restarts, because the store's key rests on
        // it.
        Application app = RuntimeEnvironment.getApplication();
        SecureStoreTest.setDevice(app, "android-id-1");
        SecureStoreTest.restart(app);
        FlowManager.getInstance().loadTables();
        // Replaces the shipped token section with the test template, so the codes can be computed
        // again in the tests.
        FlowManager.getActiveTable().getActivationList().setLabel(ActivationUtils.bytesToHex(OcraEngineTest.TEMPLATE));
        Host host = new Host();
        // Attached only after the tables are loaded, so the first screen comes from the
        // configuration loaded here.
        AbstractFlowManager.getInstance().setScreen(host);
        return host;
    }

    @Before
    public void setUp() throws Exception {
        locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
        host = start();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /**
     * Field ids: 9 is the serial suffix, 3 the activation code, 2 the password and 14 the
     * confirmation.
     */
    private void enter(String suffix, String code, String password, String confirmation) {
        host.fields.put(9, suffix);
        host.fields.put(3, code);
        host.fields.put(2, password);
        host.fields.put(14, confirmation);
    }

    /** The token the stored account holds. */
    private static Account stored() {
        // Fails unless exactly one account is stored.
        List accounts = StorageManager.getInstance().getState().getAccounts();
        assertEquals(1, accounts.size());
        return (Account) accounts.get(0);
    }

    @Test
    public void offlineActivationChecksItsEntriesAndShowsTheFirstCode() {
        AbstractFlowManager.getInstance().startDefaultFlow();
        // Several activations are configured: the start screen lists them (1000+i), 1000 is the
        // offline one, whose manual input is screen 9.
        host.assertScreen(21);
        host.go(1000);
        host.assertScreen(9);

        // Each row holds suffix, code, password, confirmation and expected message; for example, a
        // 6-character suffix fails the length check of 7, and a 7-digit code fails the code length
        // check.
        String[][] invalid = {
            { "", "12345678", PASSWORD, PASSWORD, "You must enter a serial number." },
            { "123456", "12345678", PASSWORD, PASSWORD, "The serial number has an invalid length (it should be 7)." },
            { "1234567", "", PASSWORD, PASSWORD, "You must enter an activation code." },
            { "1234567", "1234567", PASSWORD, PASSWORD, "The activation code has an invalid length." },
            { "1234567", "12345678", PASSWORD, "4321", "The confirmation password does not match to the password." },
        };
        for (String[] row : invalid) {
            enter(row[0], row[1], row[2], row[3]);
            // go() returns the error; a row that unexpectedly passes fails here with a
            // NullPointerException.
            assertEquals(row[4], host.go(17).getMessage());
            host.assertScreen(9);
        }

        enter("1234567", "12345678", PASSWORD, PASSWORD);
        // Null means the submit raised no error.
        assertNull(host.go(17));
        // The serial is the template's prefix and the suffix; the offline post-activation shows
        // the new token's first code (slot 1: 6 digits) and its serial number.
        assertEquals("ABC1234567", StorageManager.getToken(stored()).getSerialNumber());
        host.assertScreen(23);
        // Only the format is checked: exactly six digits.
        assertTrue(host.value("Generated response:").matches("[0-9]{6}"));
        assertEquals("ABC1234567", host.value("Serial number: "));
        // Any action ends the flow on the actions.
        assertNull(host.go(17));
        assertNull(AbstractFlowManager.getInstance().getCurrentFlow());
        host.assertScreen(1);
    }

    @Test
    public void splitPasswordScreenActivatesWithTheEntriesOfTheOfflineScreen() {
        // Split password input, a user id, and a token whose activation has a second step.
        byte[] template = OcraEngineTest.TEMPLATE.clone();
        // Working on a clone keeps OcraEngineTest.TEMPLATE unchanged for other tests.
        template[11] |= 1;
        ActivationRoot root = FlowManager.getActiveTable().getActivationList();
        root.setLabel(ActivationUtils.bytesToHex(template));
        // The activation root is made visible and selected before the default flow starts.
        root.setVisible(true);
        root.setSelected(true);
        AbstractFlowManager.getInstance().startDefaultFlow();
        host.go(1000);
        // The password fields are left empty; for this token they are asked for on the next
        // screen.
        enter("7654321", "87654321", null, null);
        // Field 4 holds the user id.
        host.fields.put(4, "alice");
        host.go(17);
        // Screen 28 is the split password screen.
        host.assertScreen(28);

        // Back shows screen 9 again with the entries in their own fields.
        assertNull(host.go(0));
        // Back returns to the offline screen, which is refilled from the entries kept by the flow.
        host.assertScreen(9);
        assertEquals("7654321", host.text(9));
        assertEquals("87654321", host.text(3));
        assertEquals("alice", host.text(4));

        // Submitting again returns to screen 28, where the password and confirmation are then
        // entered.
        host.go(17);
        host.fields.put(2, PASSWORD);
        host.fields.put(14, PASSWORD);
        host.go(17);
        host.assertScreen(23);
        // The user id was stored with the account.
        assertEquals("alice", stored().getUserId());
        // The code shown is the first code of a token activated with these entries.
        ActivationData expected = new ActivationData(template).activate("ABC7654321", "87654321", PASSWORD);
        // Compares the shown response with the first code of a token activated with the same
        // serial, code and password; getName returns the code string.
        assertEquals(OcraEngine.computeOtp(expected.getStaticVector(), expected.getDynamicVector(), 0, 1, PASSWORD, null, false, null,
                false, null, false, null, null, false, (byte) 0, false).getName(), host.value("Generated response:"));
    }

    @Test
    public void aFirstInstanceWithoutTokenAsksNoPassword() {
        // A configuration without a token template, two instances stored, the first without one.
        byte[] template = OcraEngineTest.TEMPLATE.clone();
        // Changes a clone of the template, so the shared one stays as it was.
        template[11] &= ~64;
        // A null label removes the token template from the configuration.
        FlowManager.getActiveTable().getActivationList().setLabel(null);
        // Two stored instances, neither holding a token.
        StorageManager.getInstance().getState().addAccount(new Account());
        StorageManager.getInstance().getState().addAccount(new Account());
        // The check must report that no password input is needed.
        assertTrue(!ActivationChecks.needsPasswordInput(new ActivationData(template)));
    }
}
