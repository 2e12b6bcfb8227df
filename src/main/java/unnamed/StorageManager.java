/*
 * Holds the in-memory list of accounts and persists it as flat key/value pairs. loadFromStorage
 * clears the list, opens the store with a password built from key index 3 plus the subclass key
 * suffix, then either applies the stored table or hands the list to StorageMigrationManager. save
 * writes each field through writeState and then commits the store with the same password.
 * getActiveToken and getToken build ActivationData from the selected or default account, or from
 * the active table's activation list. removeAll and deleteAccount remove accounts one by one,
 * saving after each removal.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Keeps the list of stored instances and persists it as key/value pairs through the
 * storage primitives of the subclass.
 *
 * <p>The default instance is stored under the {@code dpp*} keys; further instances are
 * stored under keys prefixed with "instance&lt;index&gt;". When no stored data is found,
 * legacy storage is migrated.</p>
 */
public abstract class StorageManager {

    /**
     * Singleton used by the network and migration code. It must be assigned by code with access to
     * this protected field before getInstance is called.
     */
    protected static StorageManager instance;

    public static StorageManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AbstractStorageManager not initialized");
        }
        return instance;
    }

    protected abstract Hashtable readStoredData() throws StorageException;

    protected abstract void writeStore(String password);

    protected abstract void openStore(String name, String password);

    protected abstract void storeBytes(String key, byte[] data);

    protected abstract String getKeySuffix();

    public static ActivationData getActiveToken() {
        Account instance;

        // In multi-account mode, having no selected credential falls back to the first stored
        // account. Otherwise only the selected credential is used, and that may be null.
        if (ActivationUtils.isMultiAccount()) {
            instance = AbstractFlowManager.getInstance().getSelectedCredential();

            if (instance == null && StorageManager.getInstance().getState().getAccounts().size() > 0) {
                instance = (Account)StorageManager.getInstance().getState().getAccounts().get(0);
            }
        }
        else {
            instance = AbstractFlowManager.getInstance().getSelectedCredential();
        }

        return getToken(instance);
    }

    public static ActivationData getToken(Account instance) {
        ActivationData token;

        // Without an account that holds both sv and dv, the token comes from the hex
        // activation-list value of the active table. It is null when that value is null.
        if (instance == null || instance.getSv() == null || instance.getDv() == null) {
            String seedFile = FlowManager.getActiveTable().getActivationList().getValue();
            token = (seedFile != null) ? new ActivationData(ActivationUtils.hexToBytes(seedFile)) : null;
        }
        else {
            token = new ActivationData(instance);
        }

        return token;
    }

    /**
     * A single list, cleared and refilled in place by loadFromStorage and by migration.
     */
    private final InstanceList state = new InstanceList();

    public final InstanceList getState() {
        return state;
    }

    public final Account getDefaultAccount() {
        if (state.getDppAccount() == null) {
            Account instance = new Account();

            instance.setName("DIGIPASS+");
            instance.setDefault(true);
            state.setDefaultAccount(instance);
        }

        return state.getDppAccount();
    }

    public final Account getSelectedAccount() {
        return getDefaultAccount();
    }

    /**
     * Walks backwards because deleteAccount may remove the current entry, and removing while
     * walking forwards would skip the next one.
     */
    public final void removeAll() {
        for (int i = state.getAccounts().size() - 1; i >= 0; i--) {
            deleteAccount((Account)state.getAccounts().get(i));
        }

        // The default account lives outside the account list, so it is handled separately after
        // the list.
        if (state.getDppAccount() != null) {
            deleteAccount(state.getDppAccount());
        }
    }

    /**
     * Reloads the instance list from stored data, or migrates legacy storage when
     * nothing is stored.
     *
     * @throws ApiException if loading or migration fails
     */
    public final void loadFromStorage() throws ApiException {
        try {
            // Cleared first so that reloading into the same list does not duplicate accounts.
            state.getAccounts().clear();

            // Must use the same password that save builds, or the stored data cannot be opened
            // again.
            openStore("dfms", AbstractKeyManager.getInstance().getKeyForIndex(3) + getKeySuffix());

            Hashtable table = readStoredData();

            // An empty table means nothing has been stored yet, and only then is legacy storage
            // migrated.
            if (!table.isEmpty()) {
                applyStoredData(table, state);
            }
            else {
                StorageMigrationManager.getInstance().migrateLegacyStorage(state);
            }

            // Set after either path, so a loaded list is always at version 3.
            state.setVersion(3);
        }
        catch (Exception ex) {
            // Every failure, including a NumberFormatException from getInt, becomes InternalError
            // with the "-100" code in its message.
            throw toStorageError(ex);
        }
    }

    public final void save() {
        try {
            String password = AbstractKeyManager.getInstance().getKeyForIndex(3) + getKeySuffix();

            // Fields are written before writeStore commits them, so the commit includes this
            // state.
            writeState(state);
            writeStore(password);
        }
        catch (Exception ex) {
            // save declares no exceptions, so the checked ApiException is rethrown through
            // sneakyThrow, and callers receive it without a throws clause.
            throw sneakyThrow(toStorageError(ex));
        }
    }

    private void applyStoredData(Hashtable table, InstanceList storage) {
        storage.setVersion(getInt(table, "v"));
        storage.setCVersion(getInt(table, "cVersion"));
        storage.setLanguage(getString(table, "lg"));
        storage.setEulaAccepted(getBoolean(table, "eula"));
        storage.setTimestamp(getInt(table, "ts"), false);
        storage.setIvr(getString(table, "ivr"));

        // The default account is restored only when dppSv exists and dppPostAct is exactly "true".
        // A table holding dppPostAct "false" skips it.
        if (table.containsKey("dppSv") && getBoolean(table, "dppPostAct")) {
            Account token = getDefaultAccount();

            token.setSv(getBytes(table, "dppSv"));
            token.setDv(getBytes(table, "dppDv"));
            token.setPostAct(getBoolean(table, "dppPostAct"));
            storage.setTimestamp(getInt(table, "dppTs"), true);
        }

        // A missing instCnt reads as 0. A non-numeric value throws, and loadFromStorage wraps
        // that error.
        int instCount = getInt(table, "instCnt");

        for (int i = 0; i < instCount; i++) {
            Account instance = new Account();
            // Keys are the prefix plus the field name, so the name of the second account is read
            // from "instance1name".
            String prefix = "instance" + i;

            instance.setInitialized(getBoolean(table, prefix + "initialized"));

            if (instance.isInitialized()) {
                instance.setName(getString(table, prefix + "name"));
                instance.setSv(getBytes(table, prefix + "sv"));
                instance.setDv(getBytes(table, prefix + "dv"));
                instance.setUserId(getString(table, prefix + "uId"));
                instance.setRegistrationId(getString(table, prefix + "rId"));
                instance.setTds(getString(table, prefix + "tds"));
                instance.setPostAct(getBoolean(table, prefix + "postAct"));
                instance.setBiometricUsed(getBoolean(table, prefix + "biometricUsed"));
                instance.setBiometricAsked(getBoolean(table, prefix + "biometricAsked"));
                instance.setBiometricPassword(getBytes(table, prefix + "biometricPassword"));

                // Accounts that are not initialized, or have no name, are not added, so the list
                // can be shorter than instCnt.
                if (instance.getName() != null) {
                    storage.getAccounts().add(instance);
                }
            }
        }
    }

    private static int getInt(Hashtable table, String key) {
        String value = (String)table.get(key);

        // A missing key reads as 0. A non-numeric value throws NumberFormatException.
        return Integer.parseInt(value == null ? "0" : value);
    }

    /**
     * Only the exact string "true" counts as true. A missing key or any other value is false.
     */
    private static boolean getBoolean(Hashtable table, String key) {
        return "true".equals(table.get(key));
    }

    private static String getString(Hashtable table, String key) {
        return (String)table.get(key);
    }

    private static byte[] getBytes(Hashtable table, String key) {
        return (byte[])table.get(key);
    }

    private void writeState(InstanceList storage) {
        // Numeric and boolean fields are turned into strings, which are never empty, so they are
        // always written.
        putIfNotEmpty("v", "" + storage.getVersion());
        putIfNotEmpty("cVersion", "" + storage.getCVersion());
        putIfNotEmpty("instCnt", "" + storage.getAccounts().size());
        putIfNotEmpty("lg", storage.getLanguage());
        putIfNotEmpty("eula", "" + storage.isEulaAccepted());
        putIfNotEmpty("ts", "" + storage.getTimestamp(false));
        putIfNotEmpty("ivr", storage.getIvr());

        // A deleted default account is written as dppPostAct "false", which makes applyStoredData
        // skip it on the next load.
        if (storage.isDppDeleted()) {
            putIfNotEmpty("dppPostAct", "false");
            storage.setDppPostAct(false);
        }
        else if (storage.getDppAccount() != null) {
            Account token = storage.getDppAccount();

            putBytesIfPresent("dppSv", token.getSv());
            putBytesIfPresent("dppDv", token.getDv());
            putIfNotEmpty("dppPostAct", "" + token.isPostAct());
            putIfNotEmpty("dppTs", "" + storage.getTimestamp(true));
        }

        int instCount = storage.getAccounts().size();

        for (int i = 0; i < instCount; i++) {
            Account instance = (Account)storage.getAccounts().get(i);
            String prefix = "instance" + i;

            // The initialized flag is written for every account, but the other fields only for
            // named ones. This matches the load side, which drops accounts without a name.
            putIfNotEmpty(prefix + "initialized", "" + instance.isInitialized());

            if (instance.getName() != null) {
                putIfNotEmpty(prefix + "name", instance.getName());
                putBytesIfPresent(prefix + "sv", instance.getSv());
                putBytesIfPresent(prefix + "dv", instance.getDv());
                putIfNotEmpty(prefix + "uId", instance.getUserId());
                putIfNotEmpty(prefix + "rId", instance.getRegistrationId());
                putIfNotEmpty(prefix + "tds", instance.getTds());
                putIfNotEmpty(prefix + "postAct", "" + instance.isPostAct());
                putIfNotEmpty(prefix + "biometricUsed", "" + instance.isBiometricUsed());
                putIfNotEmpty(prefix + "biometricAsked", "" + instance.isBiometricAsked());
                putBytesIfPresent(prefix + "biometricPassword", instance.getBiometricPassword());
            }
        }
    }

    /**
     * Null or empty values are not written at all, as decided by ActivationUtils.isEmpty.
     */
    private void putIfNotEmpty(String key, String value) {
        if (!ActivationUtils.isEmpty(value)) {
            writeString(key, value);
        }
    }

    protected abstract void writeString(String key, String value);

    private void putBytesIfPresent(String key, byte[] data) {
        if (data != null) {
            storeBytes(key, data);
        }
    }

    private static ApiException toStorageError(Exception ex) {
        String errorMessage = ActivationUtils.replacePlaceholder(FlowManager.getActiveTable().getMessages().getError("InternalError").getValue(), "%_ErrorCode_%", "-100");

        return new ApiException("InternalError", errorMessage, ex);
    }

    private void deleteAccount(Account instance) {
        try {
            // An account that was never post-activated is always removed.
            if (!instance.isPostAct()) {
                state.removeAccount(instance);
                save();
            }
            else {
                ActivationData token = getToken(instance);

                // A post-activated account is removed when it is unlinked, its token is pending
                // and the session has not ended, or when its token is missing, locked or expired.
                // In every other case it is kept.
                if (!instance.isLinked() && token != null && token.isPending() && !ActivationUtils.isSessionEnded()) {
                    state.removeAccount(instance);
                    save();
                }
                else if (token == null || token.isLocked() || token.isExpired()) {
                    state.removeAccount(instance);
                    save();
                }
            }
        }
        catch (Exception ex) {
            // If any check throws, the account is still removed and saved.
            state.removeAccount(instance);
            save();
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
