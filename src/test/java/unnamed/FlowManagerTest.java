/*
 * Loads the configuration tables from the app's assets through FlowManager and checks what they
 * hold: the EULA file, the activation modes with their online, scan and multi-device variants, the
 * signing actions, the settings pages and the status store. The second test checks language
 * choice: with no stored language the device locale's language part selects the table, and a
 * stored language overrides it. setUp initializes the profile source before any loadTables call,
 * and the locale is restored afterwards because loadTables depends on it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;

/**
 * Loads the shipped configuration (assets/xml) through the app's profile source.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowManagerTest {
    private Locale locale;

    @Before
    public void setUp() {
        locale = Locale.getDefault();
        DpPlusProfileSource.initialize();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void theShippedConfigurationHasEverySectionAndPage() throws Exception {
        // The US locale selects the English table, so menu texts compare to English strings.
        Locale.setDefault(Locale.US);
        FlowManager.getInstance().loadTables();
        StoreHolder table = FlowManager.getActiveTable();

        assertTrue(table.getEula().isConfigured());
        // open throws if the named asset is missing, so a non-null stream proves the EULA file is
        // shipped.
        assertNotNull(DPMobileApplication.getAssetManager().open("eula/" + table.getEula().getEulaFile()));

        ActivationRoot activations = table.getActivationList();
        assertEquals(4, activations.getActivationEntries().size());
        // Items 0 to 2 are cast to StandardActivationMode, so a different order in the
        // configuration fails here or on the menu text.
        StandardActivationMode offline = (StandardActivationMode) activations.getItems().get(0);
        StandardActivationMode online = (StandardActivationMode) activations.getItems().get(1);
        StandardActivationMode scan = (StandardActivationMode) activations.getItems().get(2);
        assertEquals("Offline activation", offline.getMenuItem().getValue());
        // The offline mode is not online and has no settings, while the scan mode below has
        // exactly one.
        assertTrue(!offline.getData().isOnline() && offline.getData().getSettings().getCount() == 0);
        assertTrue(online.getData().isOnline());
        assertTrue(online.getData().getMessages().getDataSpec().getUrl().startsWith("http://127.0.0.1:18080/"));
        assertTrue(online.getResponse().isSubmitted());
        assertTrue(!offline.getResponse().isSubmitted() && offline.isCompleted());
        assertEquals(1, scan.getData().getSettings().getCount());
        List multi = activations.getMultiDeviceActivations();
        // Both steps of the first multi-device activation, licence and instance, are offline.
        assertTrue(!((MultiDeviceActivation) multi.get(0)).getLicenseActivation().isOnline());
        assertTrue(!((MultiDeviceActivation) multi.get(0)).getInstanceActivation().isOnline());
        assertEquals(1, activations.getScanActivations().size());
        assertEquals(1, activations.getOnlineActivations().size());

        List actions = table.getApplications().getApplications();
        int dataFieldActions = 0;
        // The action list is raw, so each entry is tested with instanceof and only
        // DataFieldsActivation entries are counted.
        for (Object action : actions) {
            if (action instanceof DataFieldsActivation)
                dataFieldActions++;
        }
        assertEquals(5, dataFieldActions);
        // The selected and previous indexes point into the same action list and must land on the
        // signing page and the secure transaction respectively.
        TransactionSigningPage signing = (TransactionSigningPage) actions.get(table.getApplications().getSelectedIndex());
        assertNotNull(signing.getRequest().getUrl());
        assertNotNull(signing.getResultView().getDataSpec().getUrl());
        SecureTransaction secure = (SecureTransaction) actions.get(table.getApplications().getPreviousIndex());
        assertEquals("multiOffline", secure.getFooter());

        SettingsPage settings = table.getSettings();
        assertNotNull(settings.getChangePassword());
        assertTrue(settings.getPages().get(settings.getSelectedIndex()) instanceof ReactivationHolder);
        assertNotNull(settings.getOnlineTimeSync().getRequest().getUrl());
        assertNotNull(settings.getOfflineTimeSync());
        assertNotNull(settings.getInstanceInfo());
        assertNotNull(settings.getProviderInfo());
        assertNotNull(settings.getRenameInstance());
        assertNotNull(settings.getDeleteInstance());
        assertNotNull(settings.getLanguages());
        assertNotNull(settings.getDerivation());
        assertNotNull(settings.getBiometric());
        assertTrue(!settings.isSingleInstance());

        // General: the status page every section falls back to
        assertNotNull(settings.getDeleteInstance().getError("HttpError"));
        assertTrue(table.getStatusStore().getGeolocationSettings().isEnabled());
        assertEquals(1, table.getStatusStore().getActivationMessages().size());
    }

    @Test
    public void theStoredLanguageWinsOverTheDeviceLanguage() throws Exception {
        // Each row's first element is the language code compared below.
        String[][] entries = FlowManager.getInstance().getEntries();
        // en, fr-FR (the multi-device profile), fr
        assertEquals(3, entries.length);
        assertEquals("en", entries[0][0]);
        assertEquals("fr", entries[2][0]);

        // no stored choice: the device's fr-CA has no file of its own, its language part has
        Locale.setDefault(Locale.CANADA_FRENCH);
        // setLanguage(null) is what lets the device locale decide, and the French menu text shows
        // that fr was chosen for fr-CA.
        StorageManager.getInstance().getState().setLanguage(null);
        FlowManager.getInstance().loadTables();
        assertEquals("Activation hors ligne", menuOfFirstActivation());

        // the language chosen in the list (state 27) is stored and wins
        StorageManager.getInstance().getState().setLanguage(entries[0][0]);
        // The locale is still fr-CA, yet the English text comes back, so the stored value takes
        // precedence.
        FlowManager.getInstance().loadTables();
        assertEquals("Offline activation", menuOfFirstActivation());
    }

    private static String menuOfFirstActivation() {
        // Reads the first activation item's menu text from whichever table loadTables last made
        // active.
        return ((ActivationState) FlowManager.getActiveTable().getActivationList().getItems().get(0)).getMenuItem().getValue();
    }
}
