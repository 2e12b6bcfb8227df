/*
 * Moves data from the legacy format into an InstanceList when StorageManager finds nothing stored.
 * migrateLegacyStorage first tries an encrypted payload: it reads a 4-digit version prefix,
 * derives a key, decrypts, parses through parseLegacyData, saves and deletes the legacy data.
 * Without a payload, it reads a legacy record instead, builds at most one account from it, saves
 * and marks the data migrated. Saving goes through StorageManager.save, which writes
 * StorageManager's own state. The result therefore reaches storage when the list passed in is that
 * state, as it is when called from loadFromStorage.
 */
package unnamed;

import java.io.IOException;

public abstract class StorageMigrationManager {

    /**
     * Singleton that must be assigned by code with access to this protected field before
     * getInstance is called.
     */
    protected static StorageMigrationManager instance;

    public static StorageMigrationManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AbstractStorageMigrationManager not initialized");
        }
        return instance;
    }

    protected abstract LegacyRecord readLegacyRecord() throws IOException, ApiException;

    protected abstract void markMigrated();

    protected abstract String readLegacyPayload() throws IOException;

    protected abstract void deleteLegacyData();

    /**
     * Migrates legacy storage into the given instance list.
     *
     * <p>An encrypted legacy payload is decrypted with a key derived from the stored key
     * and the key suffix, then parsed. Without such a payload, a legacy record, if any,
     * is converted into an instance.</p>
     *
     * @param storage the instance list to populate with migrated data
     * @throws IOException if storage access fails
     * @throws ApiException if decryption fails
     */
    public final void migrateLegacyStorage(InstanceList storage) throws IOException, ApiException {
        boolean match = false;
        // Cleared first so that migrated accounts are not added to any existing ones.
        storage.getAccounts().clear();

        String data = readLegacyPayload();

        if (data != null) {
            // The first four characters are a decimal version, and the rest is hex ciphertext. For
            // "0002ABCD", the version becomes 2 and data becomes "ABCD".
            storage.setVersion(Integer.parseInt(data.substring(0, 4)));
            storage.setCVersion(2);
            data = data.substring(4);

            // When storage is the StorageManager's own state, as it is from loadFromStorage,
            // this reads the 2 set just above.
            int cryptType = StorageManager.getInstance().getState().getCVersion();

            // The key index comes from cVersion, and the derivation mixes that stored key with the
            // key suffix bytes.
            byte[] key = ActivationUtils.deriveKeyMaterial(AbstractKeyManager.getInstance().getKeyForIndex(cryptType).getBytes(), StorageManager.getInstance().getKeySuffix().getBytes(), 320, 32);

            CryptoResult result = ActivationUtils.decrypt((byte) 3, (byte) 3, key, null, ActivationUtils.hexToBytes(data));

            // A non-zero result code throws, so the legacy-record path below is not tried after a
            // failed decryption.
            if (result.getResultCode() == 0) {
                data = new String(result.getData());

                parseLegacyData(data, storage);

                storage.setVersion(3);

                // Saved before deleteLegacyData, so if saving fails the legacy data is kept.
                StorageManager.getInstance().save();

                deleteLegacyData();

                match = true;
            }
            else {
                throw new ApiException(ActivationUtils.errorMessageFor(result.getResultCode()));
            }
        }

        if (!match) {
            LegacyRecord record = readLegacyRecord();

            if (record != null) {
                storage.setCVersion(1);
                storage.setVersion(3);
                storage.setTimestamp(record.getTimestamp(), false);
                storage.setCVersion(record.getVersion());
                storage.setEulaAccepted(record.isEulaAccepted());

                // An account is built only when the record has both sv and dv.
                if (record.getSv() != null && record.getDv() != null) {
                    Account token = new Account();

                    token.setPostAct(true);
                    token.setSv(record.getSv());
                    token.setDv(record.getDv());
                    token.setRegistrationId(record.getRegistrationId());
                    token.setUserId(record.getUserId());
                    token.setTds(record.getTds());

                    // Because sv and dv are set, getToken builds the ActivationData from this
                    // account and does not return null.
                    ActivationData iData = StorageManager.getToken(token);

                    // A locked token is not migrated. An unlocked one is named by its serial
                    // number.
                    if (!iData.isLocked()) {
                        token.setName(iData.getSerialNumber());
                        storage.getAccounts().add(token);
                    }
                }

                StorageManager.getInstance().save();

                // Called only after the save succeeds, so a failed save leaves the record to be
                // migrated again.
                markMigrated();
            }
        }
    }

    private static void parseLegacyData(String data, InstanceList storage) {
        // Entries are split on one separator, and each entry is split into key and value on a
        // second. Nested instance fields use two further separators.
        String[] parsedInstances = ActivationUtils.splitString(data, "§");
        // A single default account with the fixed default name. It is attached to storage only
        // when a dppSv, dppDv or dppPostAct entry appears.
        Account token = new Account();

        token.setName("DIGIPASS+");
        token.setDefault(true);

        for (int i = 0; i < parsedInstances.length; i++) {
            String[] parsedMember = ActivationUtils.splitString(parsedInstances[i], "¨");

            // Entries that do not split into exactly two pieces are skipped, and so are unknown
            // keys.
            if (parsedMember.length != 2) {
                continue;
            }

            String key = parsedMember[0];
            String value = parsedMember[1];

            if ("lg".equals(key)) {
                storage.setLanguage(value);
            }
            else if ("eula".equals(key)) {
                storage.setEulaAccepted(value.equals("true"));
            }
            else if ("ivr".equals(key)) {
                storage.setIvr(value);
            }
            else if ("ts".equals(key)) {
                // A non-numeric timestamp throws NumberFormatException out of the migration.
                storage.setTimestamp(Integer.parseInt(value), false);
            }
            else if ("dppSv".equals(key)) {
                storage.setDefaultAccount(token);
                token.setSv(ActivationUtils.hexToBytes(value));
            }
            else if ("dppDv".equals(key)) {
                storage.setDefaultAccount(token);
                token.setDv(ActivationUtils.hexToBytes(value));
            }
            else if ("dppPostAct".equals(key)) {
                storage.setDefaultAccount(token);
                token.setPostAct(value.equals("true"));
            }
            else if ("dppTs".equals(key)) {
                storage.setTimestamp(Integer.parseInt(value), true);
            }
            else if ("instance".equals(key)) {
                Account instance = new Account();

                // The account is added before its fields are parsed, so an instance entry without
                // a name is still listed.
                storage.getAccounts().add(instance);

                String[] parsedInstanceMembers = ActivationUtils.splitString(value, "¦");

                for (int j = 0; j < parsedInstanceMembers.length; j++) {
                    String[] parsedInstanceMember = ActivationUtils.splitString(parsedInstanceMembers[j], "¯");

                    // Malformed instance fields are skipped one at a time, leaving the rest of the
                    // account intact.
                    if (parsedInstanceMember.length != 2) {
                        continue;
                    }

                    String memberKey = parsedInstanceMember[0];
                    String memberValue = parsedInstanceMember[1];

                    if ("name".equals(memberKey)) {
                        instance.setName(memberValue);
                    }
                    else if ("sv".equals(memberKey)) {
                        instance.setSv(ActivationUtils.hexToBytes(memberValue));
                    }
                    else if ("dv".equals(memberKey)) {
                        instance.setDv(ActivationUtils.hexToBytes(memberValue));
                    }
                    else if ("uId".equals(memberKey)) {
                        instance.setUserId(memberValue);
                    }
                    else if ("rId".equals(memberKey)) {
                        instance.setRegistrationId(memberValue);
                    }
                    else if ("tds".equals(memberKey)) {
                        instance.setTds(memberValue);
                    }
                    else if ("postAct".equals(memberKey)) {
                        instance.setPostAct(memberValue.equals("true"));
                    }
                }
            }
        }
    }

}
