/*
 * Reads the legacy files kept in the app's private storage so the StorageMigrationManager base can
 * move their data, and deletes each file once it is migrated. readLegacyRecord decrypts the "ds"
 * file and splits it on '|' into a LegacyRecord; a prefix on the text picks one of two decryption
 * schemes and also sets the stored state version. decodeField then decrypts the first two fields a
 * second time. readLegacyPayload returns the "dms" file as raw text, and exists and readFile serve
 * both files.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

public final class FileDataStore extends StorageMigrationManager {
    private final Context context;

    private FileDataStore(final Context context) {
        this.context = context;
    }

    /**
     * Initializes the shared instance.
     *
     * @param context is the application context.
     */
    public static void initialize(final Context context) {
        instance = new FileDataStore(context);
    }

    @Override
    protected final LegacyRecord readLegacyRecord() throws IOException, ApiException {

        LegacyRecord res = null;

        // When there is no "ds" file the method returns null rather than throwing.
        if (exists("ds")) {
            String encodedString = readFile("ds");
            byte[] plainBytes;

            // The "VERSION_001" prefix selects decryptData with byte argument 3, and its 11
            // characters are stripped before hex decoding. Without the prefix, the whole text is
            // hex and goes through processData with byte argument 2.
            if (encodedString.startsWith("VERSION_001")) {
                StorageManager.getInstance().getState().setVersion(1);

                byte[] encryptedBytes = ActivationUtils.hexToBytes(encodedString.substring(11));
                plainBytes = AbstractKeyManager.getInstance().decryptData(
                        encryptedBytes
                        , "computeCriticalDataKey DO NOT CHANGE THIS STRING, NEVER!!!"
                        , (byte) 3);

            } else {
                StorageManager.getInstance().getState().setVersion(0);

                byte[] encryptedBytes = ActivationUtils.hexToBytes(encodedString);
                plainBytes = AbstractKeyManager.getInstance().processData(encryptedBytes,
                        "computeStorageKey DO NOT CHANGE THIS STRING, NEVER!!!",
                        (byte) 2, true);
            }

            // Bytes are turned into text with the platform default charset. At least eight fields
            // are read, so fewer than eight throw ArrayIndexOutOfBoundsException.
            final String[] values = (new String(plainBytes)).split("\\|");

            res = new LegacyRecord();

            // The version must be set before fields 0 and 1 are decoded, because decodeField picks
            // its scheme from it. For example, 13 fields give version 0, and 14 or more take the
            // version from field 13.
            res.setVersion(values.length >= 14 ? Integer.parseInt(values[13]) : 0);
            res.setSv(decodeField(values, 0, res.getVersion()));
            res.setDv(decodeField(values, 1, res.getVersion()));
            // A non-numeric timestamp throws NumberFormatException. Boolean.valueOf maps anything
            // other than "true" (in any case) to false.
            res.setTimestamp(Long.valueOf(values[2]).longValue());
            res.setUserId(values[3]);
            res.setRegistrationId(values[4]);
            res.setTds(values[5]);
            res.setEulaAccepted(Boolean.valueOf(values[6]).booleanValue());
            res.setExtra(values[7]);
        }

        return res;
    }

    @Override
    protected final void deleteLegacyData() {
        // Called once the "dms" payload is migrated. deleteFile returns false rather than throwing
        // when the file is absent.
        context.deleteFile("dms");
    }

    /**
     * Decrypts one hex field. Null or empty text gives null; version 0 uses processData and keeps
     * the first 56 bytes; any other version uses decryptData with byte argument 3.
     */
    private byte[] decodeField(String[] values, int id, int ver) throws ApiException {
        byte[] res;

        if (!TextUtils.isEmpty(values[id])) {

            byte[] encryptedValue = ActivationUtils.hexToBytes(values[id]);

            if (ver == 0) {
                // When AbstractFlowManager.isInstrumented() is true, a different seed string is
                // passed to processData.
                final String keySeed = AbstractFlowManager.isInstrumented() ?
                        "" : "computeCriticalDataKey DO NOT CHANGE THIS STRING, NEVER!!!";
                res = AbstractKeyManager.getInstance().processData(encryptedValue, keySeed,
                        (byte) 2, true);

                // Only the first 56 bytes hold the value.
                final byte[] decipheredValue = new byte[56];
                // arraycopy throws if processData returns fewer than 56 bytes.
                System.arraycopy(res, 0, decipheredValue, 0, decipheredValue.length);
                res = decipheredValue;
            } else {

                res = AbstractKeyManager.getInstance().decryptData(encryptedValue,
                        "computeCriticalDataKey DO NOT CHANGE THIS STRING, NEVER!!!",
                        (byte) 3);
            }
        } else {
            res = null;
        }
        return res;
    }


    @Override
    protected final String readLegacyPayload() throws IOException {

        String res = null;

        if (exists("dms")) {
            res = readFile("dms");
        }

        return res;
    }

    @Override
    protected final void markMigrated() {
        // Called once the "ds" record is migrated.
        context.deleteFile("ds");
    }

    private boolean exists(final String fileName) {
        boolean found = false;

        // A linear scan of the app's private file names; an empty list gives false.
        for (final String name : context.fileList()) {
            if (name.equals(fileName)) {
                found = true;
                break;
            }
        }
        return found;
    }

    private String readFile(final String fileName) throws IOException {
        FileInputStream fis = null;
        ByteArrayOutputStream content = null;

        // Reads in 1024-byte chunks until end of stream, and the finally block closes the stream
        // even when reading fails.
        try {
            fis = context.openFileInput(fileName);
            content = new ByteArrayOutputStream();
            final byte[] b = new byte[1024];
            int r;
            while ((r = fis.read(b)) != -1) {
                content.write(b, 0, r);
            }
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
        // Decoded with the platform default charset, as the record text is.
        return new String(content.toByteArray());
    }
}
