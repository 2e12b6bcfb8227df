/*
 * Backs the StorageManager base with an EncryptedPreferences store held in a field. The put
 * methods stage values, writeStore persists them with the password, and readStoredData copies all
 * entries out. A store that fails to open with a StorageException is deleted and created again
 * empty rather than reported.
 */
package unnamed;

import android.content.Context;

import java.util.Hashtable;

/**
 * openStore must run first, because every other method uses the store it opens.
 */
public final class SecureStore extends StorageManager {
    private EncryptedPreferences store;
    private final Context context;

    private SecureStore(final Context context) {
        this.context = context;
    }

    /**
     * Initializes the shared instance.
     *
     * @param context is the application context.
     */
    public static void initialize(final Context context) {
        instance = new SecureStore(context);
    }

    @Override
    protected final void openStore(final String name, final String password) {
        try {
            // The same 320 argument is passed here, on the retry and to write.
            store = EncryptedPreferences.open(
                    name, password, 320, context);
        } catch (final StorageException e) {
            // Drop the unreadable store and create it again.
            EncryptedPreferences.delete(name, context);
            // A second StorageException here is not caught and reaches the caller.
            store = EncryptedPreferences.open(
                    name, password, 320, context);
        }
    }

    @Override
    protected final void writeStore(final String password) {
        store.write(password, 320, context);
    }

    @Override
    protected final void writeString(final String key, final String value) {
        store.put(key, value);
    }

    @Override
    protected final void storeBytes(final String key, final byte[] bytes) {
        store.putBytes(key, bytes);
    }

    @Override
    protected final Hashtable readStoredData() throws StorageException {
        // Entries are copied into a new Hashtable, whose constructor throws NullPointerException
        // on any null key or value.
        return new Hashtable<>(store.getAll());
    }

    @Override
    protected final String getKeySuffix() {
        // The same fixed suffix is returned to the base on every call.
        return "890292DA66A2C289E00D67D6AF776A6BF2B2CF9660F5BD6B70EA7513C26F04F719F141D661EED5C0D087F7C56CAA35EF68D510B32D7BE9CD6DCE6D1A308BD453";
    }
}
