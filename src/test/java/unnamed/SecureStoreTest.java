/*
 * Runs the encrypted store under Robolectric through save and reload cycles. Each test first fixes
 * the device identifiers with setDevice, then gets a StorageManager from restart, changes its
 * InstanceList and accounts, and calls save. It then calls restart again to check what
 * loadFromStorage reads back from disk. Within a test, what save writes to the files directory is
 * what the next restart finds, and setDevice must run before restart whenever the device identity
 * is meant to change.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The encrypted store: what the app saves comes back after a restart, on this device only. */
@RunWith(RobolectricTestRunner.class)
public class SecureStoreTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every test begins on the same identity; the last test changes ANDROID_ID and then goes
        // back to this value.
        setDevice(app, "android-id-1");
    }

    /**
     * Only ANDROID_ID varies between calls: the phone-state permission and the TelephonyManager
     * device id get the same values each time, so ANDROID_ID is the only difference between
     * devices in the last test.
     */
    static void setDevice(Application app, String androidId) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
    }

    /** A new store object, as after the app restarts. */
    static StorageManager restart(Application app) {
        // Called again after save or setDevice, it makes the returned state come from what
        // loadFromStorage reads, which is what the reload assertions depend on.
        SecureStore.initialize(app);
        StorageManager storage = StorageManager.getInstance();
        storage.loadFromStorage();
        return storage;
    }

    @Test
    public void instancesAndSettingsComeBackAfterRestart() throws Exception {
        StorageManager storage = restart(app);
        InstanceList state = storage.getState();
        Account kept = new Account();
        kept.setName("Token A");
        kept.setSv(new byte[] {1, 2, 3});
        kept.setDv(new byte[] {4, 5});
        kept.setUserId("alice");
        kept.setRegistrationId("R-1");
        kept.setTds("ALWAYS");
        kept.setPostAct(true);
        kept.setBiometricAsked(true);
        state.addAccount(kept);
        // Marked new, this account is left out of what is saved: after reload the list holds one
        // account, Token A.
        Account unfinished = new Account();
        unfinished.setName("Half");
        unfinished.setNew(true);
        state.addAccount(unfinished);
        // The default account is kept apart from the account list: it is not counted in
        // getAccounts().size(), and after reload its static vector {9} comes back through
        // getLastAccount.
        Account dpp = storage.getDefaultAccount();
        dpp.setSv(new byte[] {9});
        dpp.setDv(new byte[] {8});
        dpp.setPostAct(true);
        state.setLanguage("de");
        state.setEulaAccepted(true);
        // The two timestamps are kept under separate flags, and -42 checks that a negative value
        // survives the round trip.
        state.setTimestamp(-42, false);
        state.setTimestamp(17, true);
        state.setIvr("p0q0true");
        storage.save();

        // ISO-8859-1 maps each byte to one char, so any byte sequence reads back without loss; the
        // account name must not appear in the raw bytes of the dfms file.
        String file = new String(Files.readAllBytes(new File(app.getFilesDir(), "dfms").toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(file.contains("Token A"));

        InstanceList reloaded = restart(app).getState();
        assertEquals(1, reloaded.getAccounts().size());
        Account back = (Account) reloaded.getAccounts().get(0);
        assertEquals("Token A", back.getName());
        assertArrayEquals(new byte[] {1, 2, 3}, back.getSv());
        assertArrayEquals(new byte[] {4, 5}, back.getDv());
        assertEquals("alice", back.getUserId());
        assertEquals("R-1", back.getRegistrationId());
        assertEquals("ALWAYS", back.getTds());
        // setPostAct(true) before saving comes back as isActivated() true, and isBiometricUsed,
        // never set, stays false.
        assertTrue(back.isActivated());
        assertTrue(back.isBiometricAsked());
        assertFalse(back.isBiometricUsed());
        assertArrayEquals(new byte[] {9}, reloaded.getLastAccount().getSv());
        assertEquals("de", reloaded.getLanguage());
        assertTrue(reloaded.isEulaAccepted());
        assertEquals(-42, reloaded.getTimestamp(false));
        assertEquals(17, reloaded.getTimestamp(true));
        assertEquals("p0q0true", reloaded.getIvr());
        // The list counts as activated here; the next test shows it false once the default account
        // is removed.
        assertTrue(reloaded.isActivated());
    }

    @Test
    public void removedInstanceAndDefaultAccountStayRemovedAfterRestart() {
        StorageManager storage = restart(app);
        Account instance = new Account();
        instance.setName("Gone");
        storage.getState().addAccount(instance);
        storage.getDefaultAccount().setSv(new byte[] {1});
        storage.getDefaultAccount().setDv(new byte[] {2});
        storage.getDefaultAccount().setPostAct(true);
        storage.save();

        // These removals reach the file only through the second save; both the listed instance and
        // the default account go.
        storage.getState().removeAccount(instance);
        storage.getState().removeAccount(storage.getState().getLastAccount());
        storage.save();

        InstanceList reloaded = restart(app).getState();
        assertTrue(reloaded.getAccounts().isEmpty());
        assertFalse(reloaded.isActivated());
        // getLastAccount still returns an account after reload, but an empty one: its static
        // vector is null, not {1}.
        assertNull(reloaded.getLastAccount().getSv());
    }

    @Test
    public void wrongKeyFailsAndAnotherDeviceStartsWithAnEmptyStore() {
        StorageManager storage = restart(app);
        Account instance = new Account();
        instance.setName("Bound");
        storage.getState().addAccount(instance);
        storage.save();

        try {
            // Opening the same file name with a password other than the store's key must throw
            // StorageException rather than return readable data.
            EncryptedPreferences.open("dfms", "not the key", 320, app);
            fail("a wrong password must not open the store");
        } catch (StorageException expected) {
            // the code drops such a store
        }

        // The key is bound to the device: another ANDROID_ID cannot read the store, which is
        // dropped and started again empty.
        setDevice(app, "android-id-2");
        // Read under another ANDROID_ID, the store gives no accounts.
        assertTrue(restart(app).getState().getAccounts().isEmpty());
        setDevice(app, "android-id-1");
        // Back on the first ANDROID_ID the account is still gone, because the store was dropped
        // and not merely made unreadable.
        assertTrue(restart(app).getState().getAccounts().isEmpty());
    }
}
