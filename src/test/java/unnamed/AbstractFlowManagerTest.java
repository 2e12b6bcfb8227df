/*
 * Drives the AbstractFlowManager singleton with an ActivatedRequestTest.Host as its screen.
 * Numeric commands go through handleNavigation and popup answers through handleAction, and each
 * test then checks the screen id, error or popup the Host recorded, together with the accounts in
 * StorageManager. setUp repeats the start-up order: it clears the cached password, loads the
 * tables, sets the device identity, loads storage and only then attaches the host. The manager,
 * storage and tables are singletons shared by every test in the JVM.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The flow manager's dispatch on the shipped configuration: a screen state and a command lead to
 * the screen or flow of the table, popup answers reach the flow, invalid input gives its error.
 */
@RunWith(RobolectricTestRunner.class)
public class AbstractFlowManagerTest {
    /**
     * The default locale is saved here and restored in tearDown; US is set so that the English
     * configured texts are chosen.
     */
    private Locale locale;
    private ActivatedRequestTest.Host host;
    private AbstractFlowManager manager;

    @Before
    public void setUp() throws Exception {
        locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
        // A new process starts with no cached password; earlier tests in this JVM may have left one.
        PasswordHolder.clearPassword();
        // The tables must be loaded before any screen is built or any command is looked up.
        FlowManager.getInstance().loadTables();
        // As at start-up: the device identity the store's key rests on, then the stored state.
        SecureStoreTest.setDevice(RuntimeEnvironment.getApplication(), "android-id-1");
        StorageManager.getInstance().loadFromStorage();
        // A fresh Host for each test, so no screen, popup or error is left from an earlier test.
        host = new ActivatedRequestTest.Host();
        manager = AbstractFlowManager.getInstance();
        manager.setScreen(host);
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    /**
     * Adds the account straight to the stored state, without running an activation flow.
     */
    private Account addAccount(String name) {
        Account account = new Account();
        account.setName(name);
        StorageManager.getInstance().getState().addAccount(account);
        return account;
    }

    /**
     * Fails with the error's message if the command produced one, and otherwise checks the screen
     * id. host.error is never reset here, so callers clear it after an expected error.
     */
    private void go(int command, int expectedScreen) {
        manager.handleNavigation(command);
        assertNull("command " + command, host.error == null ? null : host.error.getMessage());
        assertEquals("command " + command, expectedScreen, host.state);
    }

    @Test
    public void menuCommandsLeadToTheScreensOfTheTable() {
        // Starts from the main menu; command 9 leads to the settings, which is screen 2.
        host.showScreen(ActivationUtils.buildMainMenu());
        go(9, 2);
        // Each listed settings page: provider info, password change, manual time, languages,
        // instance information; back from each returns to the settings.
        int[][] table = { { 11, 14 }, { 13, 3 }, { 15, 22 }, { 400, 27 }, { 12, 4 } };
        // Each row is a command and the screen it leads to; the command must be listed on the
        // settings before it is sent.
        for (int[] row : table) {
            assertTrue("listed " + row[0], hasCommand(host.screen, row[0]));
            go(row[0], row[1]);
            // Command 0 is back, which must return to the settings screen (2) after every page.
            go(0, 2);
        }
        // The language list holds one command per shipped profile (en, fr-FR, fr).
        go(400, 27);
        assertEquals(3, host.screen.getItems().size());
        go(0, 2);
        // Back from the settings shows the actions (no action launches at start-up).
        go(0, 1);
    }

    /**
     * Linear scan of the screen items; only ActionEntry items count, and any other item type is
     * skipped.
     */
    private static boolean hasCommand(ScreenModel screen, int command) {
        for (Object item : screen.getItems()) {
            if (item instanceof ActionEntry && ((ActionEntry) item).getCommandId() == command) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void settingsCommandsStartTheirFlows() {
        Account current = addAccount("First");
        // OcraEngineTest's template has no derivation application (the shipped one has)
        ActivationData token = new ActivationData(OcraEngineTest.TEMPLATE).activate("ABC1234567", "12345678", "1234");
        // The account takes its vectors from the activated token, so the derivation flow sees a
        // real token.
        current.setSv(token.getStaticVector());
        current.setDv(token.getDynamicVector());
        // The settings flows act on the selected credential.
        manager.setSelectedCredential(current);
        host.showScreen(ActivationUtils.buildSettingsScreen());
        // Token derivation: the input screen, then the configured error for a token without the
        // derivation application; back ends the flow.
        go(19, 19);
        // Command 19 started a HomeFlow, which holds the flow until back is pressed.
        assertTrue(manager.getCurrentFlow() instanceof HomeFlow);
        // Command 17 submits the input screen; with this token it yields the configured error
        // instead of a new screen.
        manager.handleNavigation(17);
        assertEquals("TokenDerivationNotSupported", host.error.getErrorId());
        // Cleared by hand, because go() would otherwise fail on the expected error.
        host.error = null;
        go(0, 2);
        // Back ends the flow, so the manager holds none afterwards.
        assertNull(manager.getCurrentFlow());
        // A new instance: a standard activation that returns to the current instance afterwards.
        manager.handleNavigation(25);
        // Command 25 starts a standard activation flow.
        assertTrue(manager.getCurrentFlow() instanceof ActivatedRequest);
        // The account that was current is kept so the flow can return to it afterwards.
        assertSame(current, ((ActivatedRequest) manager.getCurrentFlow()).pendingInstance);
    }

    @Test
    public void biometricToggleIsAPopupWhoseAnswerReachesTheManager() {
        host.showScreen(ActivationUtils.buildSettingsScreen());
        // Command 800 only shows a popup; the screen stays the settings (2).
        manager.handleNavigation(800);
        assertEquals("popup_biometricSensorActivation", host.popup.getPopupId());
        assertEquals(2, host.state);
        // No: nothing is checked and the settings stay.
        manager.handleAction(0);
        assertNull(host.error);
        assertEquals(2, host.state);
    }

    @Test
    public void renameRejectsInvalidNamesWithTheirConfiguredTexts() {
        Account first = addAccount("First");
        addAccount("Second");
        host.showScreen(ActivationUtils.buildSettingsScreen());
        // Two instances: the flow first asks which one (screen 25), then for the name (26).
        go(26, 25);
        // Command 300 chooses the first instance in the list, as the next assertion confirms.
        go(300, 26);
        assertSame(first, manager.getSelectedCredential());

        // A name made of spaces counts as empty.
        host.fields.put(13, "  ");
        manager.handleNavigation(17);
        assertEquals("InstanceNameEmpty", host.error.getErrorId());
        assertEquals("You must enter a DIGIPASS name.", host.error.getMessage());

        host.error = null;
        // The name of the other stored instance counts as already used.
        host.fields.put(13, "Second");
        manager.handleNavigation(17);
        assertEquals("The DIGIPASS name you entered is already used.", host.error.getMessage());

        host.error = null;
        host.fields.put(13, "Work");
        // A valid name is saved, the settings come back and the flow ends.
        go(17, 2);
        assertEquals("Work", first.getName());
        assertNull(manager.getCurrentFlow());
    }

    @Test
    public void deletePopupAnswersReachTheDeleteFlow() {
        addAccount("First");
        Account second = addAccount("Second");
        host.showScreen(ActivationUtils.buildSettingsScreen());
        // Command 27 asks for an instance (screen 25), and command 301 picks the second one; the
        // confirmation popup keeps screen 25.
        go(27, 25);
        go(301, 25);
        assertEquals("popup_deleteInstance", host.popup.getPopupId());
        // The popup title names the chosen instance in quotes.
        assertTrue(host.popup.getTitle().contains("'Second'"));

        // No keeps the instance and ends the flow.
        manager.handleAction(0);
        // Nothing was deleted.
        assertEquals(2, StorageManager.getInstance().getState().getAccounts().size());
        assertNull(manager.getCurrentFlow());

        host.showScreen(ActivationUtils.buildSettingsScreen());
        go(27, 25);
        go(301, 25);
        // Answer 17 confirms the delete.
        manager.handleAction(17);
        List accounts = StorageManager.getInstance().getState().getAccounts();
        assertEquals(1, accounts.size());
        assertTrue(!accounts.contains(second));
        // The remaining account becomes the selected credential.
        assertSame(accounts.get(0), manager.getSelectedCredential());
        assertEquals(2, host.state);
    }

    @Test
    public void passwordChangeRejectsInvalidInputWithTheConfiguredTexts() {
        host.showScreen(ActivationUtils.buildSettingsScreen());
        // Command 13 opens the password change (screen 3); submitting it empty fails on the first
        // field.
        go(13, 3);
        manager.handleNavigation(17);
        assertEquals("You must enter the old local password.", host.error.getMessage());

        host.error = null;
        // Field ids: 0 is the old password, 1 the new one and 14 the confirmation, which here
        // differs from the new password.
        host.fields.put(0, "old1");
        host.fields.put(1, "new1");
        host.fields.put(14, "new2");
        manager.handleNavigation(17);
        assertEquals("ConfirmationPasswordIncorrect", host.error.getErrorId());
        // After the error the password screen stays shown.
        assertEquals(3, host.state);
    }

    @Test
    public void licenceAgreementDeclineLeavesTheApp() {
        // The licence screen is screen 5.
        host.showScreen(ActivationUtils.buildEulaScreen());
        assertEquals(5, host.state);
        // Declining with command 0 exits the app and leaves the licence unaccepted.
        manager.handleNavigation(0);
        assertTrue(host.exited);
        assertTrue(!StorageManager.getInstance().getState().isEulaAccepted());
    }
}
