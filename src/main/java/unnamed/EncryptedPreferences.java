/*
 * Persists a small map of named string and byte values in one encrypted file, read whole at open
 * and rewritten whole at write. Puts go to a separate pending map, which replaces the committed
 * values on the next write, so getAll never shows unsaved puts. Each write draws a new salt and
 * IV, derives the key again, and writes a temporary file that is synced and renamed over the old
 * one. open and write must use the same password and iteration count.
 */
package unnamed;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A key/value store (String or byte[] values) kept as one file in the app's files folder.
 * File: salt (16) | IV (12) | AES-256-GCM of the entries, under a key derived from the password
 * by PBKDF2-HMAC-SHA256 with the given iteration count. A wrong password or damaged file fails
 * the GCM check and throws StorageException. A write stores exactly the entries put since the
 * previous write (StorageManager.save puts the whole state), so entries of removed instances go.
 */
public final class EncryptedPreferences {
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;

    private final String name;
    private final Map<String, Object> values = new HashMap<>();
    private Map<String, Object> next;

    private EncryptedPreferences(String name) {
        this.name = name;
    }

    /**
     * Opens the named store; a missing file gives an empty store.
     */
    public static EncryptedPreferences open(String name, String password, int iterations, Context context) throws StorageException {
        EncryptedPreferences prefs = new EncryptedPreferences(name);
        File file = new File(context.getFilesDir(), name);

        if (file.exists()) {
            try {
                byte[] data = Files.readAllBytes(file.toPath());
                // Bytes 0..15 are the salt and 16..27 the IV. The rest is ciphertext ending in the
                // 16-byte GCM tag.
                byte[] salt = java.util.Arrays.copyOf(data, SALT_LENGTH);
                Cipher cipher = cipher(Cipher.DECRYPT_MODE, password, iterations, salt, java.util.Arrays.copyOfRange(data, SALT_LENGTH, SALT_LENGTH + IV_LENGTH));
                byte[] plain = cipher.doFinal(data, SALT_LENGTH + IV_LENGTH, data.length - SALT_LENGTH - IV_LENGTH);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(plain));

                // Reads exactly the entry layout that write produces.
                for (int count = in.readInt(); count > 0; count--) {
                    String key = in.readUTF();
                    boolean isBytes = in.readBoolean();
                    byte[] value = new byte[in.readInt()];

                    in.readFully(value);
                    prefs.values.put(key, isBytes ? value : new String(value, "UTF-8"));
                }
            } catch (Exception e) {
                // Any failure, including a wrong password or a short or altered file, returns no
                // partly filled store; prefs is dropped.
                throw new StorageException("Cannot read store " + name, e);
            }
        }
        return prefs;
    }

    public static void delete(String name, Context context) {
        // Removes only the file. An open instance keeps its in-memory values, and a later write
        // creates the file again.
        context.deleteFile(name);
    }

    /**
     * Encrypts all entries under a fresh salt and IV and replaces the file.
     */
    public synchronized void write(String password, int iterations, Context context) throws StorageException {
        // Commit point: pending puts replace the committed map wholesale. Example: with {a, b}
        // committed and only b put, the file then holds only b. With no puts, the current values
        // are written again under a new salt and IV.
        if (next != null) {
            values.clear();
            values.putAll(next);
            next = null;
        }
        try {
            // GCM must not reuse an IV under the same key, so both are drawn fresh each write.
            SecureRandom random = new SecureRandom();
            byte[] salt = new byte[SALT_LENGTH];
            byte[] iv = new byte[IV_LENGTH];

            random.nextBytes(salt);
            random.nextBytes(iv);

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);

            // Layout: count, then per entry the writeUTF key, a bytes flag, the value length and
            // the value bytes. For example, "a" = "hi" alone is int 1, 00 01 61, 00, int 2, 68 69.
            out.writeInt(values.size());
            for (Map.Entry<String, Object> entry : values.entrySet()) {
                boolean isBytes = entry.getValue() instanceof byte[];
                // Values are only String or byte[]. Strings are stored as UTF-8, and the flag lets
                // open rebuild the right type.
                byte[] value = isBytes ? (byte[]) entry.getValue() : ((String) entry.getValue()).getBytes("UTF-8");

                // writeUTF throws for a key over 65535 encoded bytes, which ends as a
                // StorageException.
                out.writeUTF(entry.getKey());
                out.writeBoolean(isBytes);
                out.writeInt(value.length);
                out.write(value);
            }

            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, password, iterations, salt, iv).doFinal(buffer.toByteArray());
            File file = new File(context.getFilesDir(), name);
            // Writing beside the old file and then renaming keeps the old file whole if writing
            // fails midway. sync forces the bytes to disk before the rename.
            File temp = new File(context.getFilesDir(), name + ".tmp");
            FileOutputStream fos = new FileOutputStream(temp);

            try {
                fos.write(salt);
                fos.write(iv);
                fos.write(sealed);
                fos.getFD().sync();
            } finally {
                fos.close();
            }
            if (!temp.renameTo(file)) {
                throw new java.io.IOException("Cannot replace " + file);
            }
        } catch (Exception e) {
            throw new StorageException("Cannot write store " + name, e);
        }
    }

    public synchronized void put(String key, String value) {
        next().put(key, value);
    }

    public synchronized void putBytes(String key, byte[] value) {
        // The array is cloned so the caller's later changes don't alter the pending value.
        next().put(key, value.clone());
    }

    private Map<String, Object> next() {
        // The pending map is created on the first put after a write, and write clears it.
        if (next == null) {
            next = new HashMap<>();
        }
        return next;
    }

    public synchronized Map<String, Object> getAll() {
        // A new map of committed entries only, though byte[] values are shared, not copied.
        return new HashMap<>(values);
    }

    private static Cipher cipher(int mode, String password, int iterations, byte[] salt, byte[] iv) throws Exception {
        // The same password, salt and iteration count always give the same 256-bit key, which is
        // why the salt is stored in the file.
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, iterations, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();

        // Wipes the spec's copy of the password characters.
        spec.clearPassword();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag makes decryption fail on any change to the ciphertext or a wrong key.
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        java.util.Arrays.fill(key, (byte) 0);
        return cipher;
    }
}
