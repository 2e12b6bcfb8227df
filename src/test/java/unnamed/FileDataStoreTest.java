/*
 * Writes each legacy file as an earlier store would, then restarts the secure store twice: the
 * first restart migrates and deletes the file, and the second reads the migrated state back. The
 * dms file is a "0001" prefix plus the hex of data encrypted with a key derived from key index 2
 * and the store's key suffix. The ds file is a version prefix plus the hex of data encrypted by
 * the key manager. setUp fixes the device id and initializes SecureStore before the tests encrypt
 * anything.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The two legacy files migrate into the encrypted store and are deleted. */
@RunWith(RobolectricTestRunner.class)
public class FileDataStoreTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SecureStoreTest.setDevice(app, "android-id-1");
        SecureStore.initialize(app);
    }

    private void writeFile(String name, String text) throws Exception {
        // Mode 0 is Context.MODE_PRIVATE, so the file lands in the app's file list that exists
        // checks.
        try (FileOutputStream out = app.openFileOutput(name, 0)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private boolean exists(String name) {
        return Arrays.asList(app.fileList()).contains(name);
    }

    @Test
    public void dmsPayloadMigratesIntoTheStore() throws Exception {
        // Entries are separated by § and keys from values by ¨, while the instance's own fields
        // use ¦ and ¯. dppSv's 0A0B comes back as the last account's sv {10, 11}, and the
        // instance's 0102 and 0304 become the migrated account's vectors.
        String plain = "lg¨fr§eula¨true§ts¨5§dppSv¨0A0B§dppDv¨0C§dppPostAct¨true§dppTs¨3"
                + "§instance¨name¯Legacy¦sv¯0102¦dv¯0304¦uId¯bob¦rId¯R9¦tds¯NEVER¦postAct¯true";
        // The 320 and 32 passed here must produce the same key the store derives, or the migration
        // cannot decrypt the file.
        byte[] key = ActivationUtils.deriveKeyMaterial(AbstractKeyManager.getInstance().getKeyForIndex(2).getBytes(),
                StorageManager.getInstance().getKeySuffix().getBytes(), 320, 32);
        CryptoResult sealed = ActivationUtils.encrypt((byte) 3, (byte) 3, key, null, plain.getBytes());
        assertEquals(0, sealed.getResultCode());
        writeFile("dms", "0001" + ActivationUtils.bytesToHex(sealed.getData()));

        SecureStoreTest.restart(app);
        assertFalse(exists("dms"));

        InstanceList state = SecureStoreTest.restart(app).getState();
        assertEquals(2, state.getCVersion());
        assertEquals("fr", state.getLanguage());
        assertTrue(state.isEulaAccepted());
        assertEquals(5, state.getTimestamp(false));
        assertEquals(3, state.getTimestamp(true));
        assertArrayEquals(new byte[] {10, 11}, state.getLastAccount().getSv());
        assertEquals(1, state.getAccounts().size());
        Account migrated = (Account) state.getAccounts().get(0);
        assertEquals("Legacy", migrated.getName());
        assertArrayEquals(new byte[] {1, 2}, migrated.getSv());
        assertArrayEquals(new byte[] {3, 4}, migrated.getDv());
        assertEquals("bob", migrated.getUserId());
        assertEquals("R9", migrated.getRegistrationId());
        assertEquals("NEVER", migrated.getTds());
        assertTrue(migrated.isPostAct());
    }

    @Test
    public void dsRecordMigratesItsSettingsAndIsDeleted() throws Exception {
        // sv and dv empty: no instance, only the record's settings.
        byte[] record = "||12|name|account|token|TRUE|extra".getBytes();
        byte[] sealed = AbstractKeyManager.getInstance().encryptData(record,
                "computeCriticalDataKey DO NOT CHANGE THIS STRING, NEVER!!!", (byte) 3);
        writeFile("ds", "VERSION_001" + ActivationUtils.bytesToHex(sealed));

        SecureStoreTest.restart(app);
        assertFalse(exists("ds"));

        InstanceList state = SecureStoreTest.restart(app).getState();
        assertTrue(state.isEulaAccepted());
        assertEquals(12, state.getTimestamp(false));
        assertTrue(state.getAccounts().isEmpty());
    }
}
