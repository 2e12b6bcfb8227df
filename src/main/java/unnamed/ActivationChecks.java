package unnamed;

import java.util.List;

/**
 * Class containing all common Activation checks.
 *
 */
public abstract class ActivationChecks {

    /**
     * Store key in the selected account, save the storage and cache the password.
     *
     * @throws ApiException
     */
    protected static void storeKeyAndPassword(byte[] diversificationKey, String diversificationPassword) throws ApiException {
        // set variables and persist them
        AbstractFlowManager.getInstance().getSelectedCredential().setKey(diversificationKey);
        // in case key is still not stored, store the serial number instead
        if (AbstractFlowManager.getInstance().getSelectedCredential().getKey() == null) {
            // Falls back to the serial number when setKey left no key.
            AbstractFlowManager.getInstance().getSelectedCredential().setKeyFromSerial(StorageManager.getActiveToken().getSerialNumber());
        }
        StorageManager.getInstance().save();
        // Storage is saved before the password cache changes, and an empty password clears any
        // cached one.
        if (ActivationUtils.isEmpty(diversificationPassword)) {
            PasswordHolder.clearPassword();
        } else {
            PasswordHolder.setPassword(diversificationPassword);
        }
    }

    /**
     * Checks a challenge response.
     *
     * @param challenge String
     *
     * @return true if the given challenge matches the stored key outside of the salt part
     */
    protected static boolean matchesStoredKey(String challenge) {
        // The key from the activation root's hex takes precedence over the selected account's key
        // bytes. Either one is copied into a new array.
        String hex = FlowManager.getActiveTable().getActivationList().getLabel();
        // check the correct key is entered
        byte[] key = null;
        if (hex != null) {
            key = new byte[hex.length() / 2];
            System.arraycopy(ActivationUtils.hexToBytes(hex), 0, key, 0, key.length);
        } else {
            if (AbstractFlowManager.getInstance().getSelectedCredential().getKey() != null) {
                key = new byte[AbstractFlowManager.getInstance().getSelectedCredential().getKey().length];
                System.arraycopy(AbstractFlowManager.getInstance().getSelectedCredential().getKey(), 0, key, 0, key.length);
            }
        }

        // all zero key - no check needed
        if (ActivationUtils.isAllZero(key)) {
            return true;
        }

        // check the key size and length of challenge
        if ((key.length << 1) > challenge.length()) {
            // key.length << 1 is the key's hex length, so a challenge shorter than that fails.
            return false;
        }

        // parse activation data from the key
        ActivationData ad = new ActivationData(key);

        // get key and salt
        String keyhex = ActivationUtils.bytesToHex(key);
        // The salt's hex is located inside the key hex, and the 32 hex characters starting there
        // are excluded. The challenge must match the key only before and after that span.
        // Characters past the key's hex length are ignored.
        String ivhex = ActivationUtils.bytesToHex(ad.getSalt());

        // part of the challenge corresponding to the key
        String compare = challenge.substring(0, keyhex.length());

        // get the pos
        int position = keyhex.indexOf(ivhex);

        // compare
        boolean result1 = keyhex.substring(0, position).equals(compare.substring(0, position));
        boolean result2 = keyhex.substring(position + 32).equals(compare.substring(position + 32));

        return result1 && result2;
    }

    /**
     * Check serial is not already activated.
     *
     * @param serial String
     * @param section ActivationSection
     *
     * @throws ApiException
     */
    public static void checkSerialNotActivated(String serial, ActivationSection section) throws ApiException {
        // Thrown when another stored account already has this serial.
        if (isSerialActivated(serial)) {
            throw new ApiException("SerialNumberAlreadyActivated", section.getError("SerialNumberAlreadyActivated").getText());
        }
    }
    /**
     * Check serial is not already activated.
     *
     * @param serial String
     *
     * @return true if serial is already stored and activated
     */
    public static boolean isSerialActivated(String serial) {
        // check list of accounts for serial being activated or different from currently selected
        List accounts = StorageManager.getInstance().getState().getAccounts();
        // The selected account is skipped, so its own serial does not count as a duplicate. With
        // no selection, every account is checked. The comparison is case-sensitive, unlike the
        // serial lookup in ActivationUrlHandler.
        Account current = AbstractFlowManager.getInstance().getSelectedCredential();
        int activeIndex = current == null ? -1 : accounts.indexOf(current);

        boolean result = false;
        for (int i = 0; i < accounts.size() && !result; i++) {
            // check not current account
            if (i != activeIndex) {
                // check serial number
                ActivationData ad = StorageManager.getToken((Account) accounts.get(i));
                // Accounts whose token is null are skipped.
                if (ad != null && serial.compareTo(ad.getSerialNumber()) == 0) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Check challenge is valid.
     *
     * @param ad ActivationData
     * @param challenge String
     *
     * @throws ApiException
     */
    public static void validateChallenge(ActivationData ad, String challenge) throws ApiException {
        // Checks run only when challenge rules exist and are enabled, in the order empty, too
        // short, too long. The current flow must be an ActivationFlow. The min and max
        // lengths come from field 0 of the activation's message step.
        if ((ActivationUtils.hasChallengeRules(ad)) && (ActivationUtils.isChallengeEnabled(ad))) {
            // check challenge if entered
            PostActivation postActivation = ((ActivationFlow) AbstractFlowManager.getInstance().getCurrentFlow()).currentOption.getResponse();
            if (ActivationUtils.isEmpty(challenge)) {
                throw new ApiException("ChallengeEmpty", postActivation.getError("ChallengeEmpty").getText());
            }
            int fieldMinLength = ActivationUtils.getFieldMinLength(ad, postActivation.getStep(), 0);
            if (challenge.length() < fieldMinLength) {
                String text = ActivationUtils.replacePlaceholder(postActivation.getError("ChallengeTooShort").getText(), "%_MinLength_%", Integer.toString(fieldMinLength));
                throw new ApiException("ChallengeTooShort", text);
            }
            int fieldMaxLength = ActivationUtils.getFieldMaxLength(ad, postActivation.getStep(), 0);
            if (challenge.length() > fieldMaxLength) {
                String text = ActivationUtils.replacePlaceholder(postActivation.getError("ChallengeTooLong").getText(), "%_MaxLength_%", Integer.toString(fieldMaxLength));
                throw new ApiException("ChallengeTooLong", text);
            }
        }
    }

    /**
     *
     * Check password is valid.
     *
     * @param ad ActivationData
     * @param password String
     * @param confirmationPassword String
     * @param section ActivationSection
     *
     * @throws ApiException
     */
    public static void validatePassword(ActivationData ad, String password, String confirmationPassword, ActivationSection section) throws ApiException {
        // The charset restriction is checked before confirmation, and confirmationPassword is compared only
        // when confirmation is required.
        if (needsPasswordInput(ad)) {
            if (ActivationUtils.isEmpty(password)) {
                throw new ApiException("PasswordEmpty", section.getError("PasswordEmpty").getText());
            } else {
                // check for alphanumeric password where only those are allowed
                if (ActivationUtils.isPasswordCharsetRestricted() && !ActivationUtils.isAlphanumeric(password)) {
                    throw new ApiException("PasswordCharactersInvalid", section.getError("PasswordCharactersInvalid").getText());
                }
                if (ActivationUtils.isPasswordConfirmationRequired() && !(password.equals(confirmationPassword))) {
                    throw new ApiException("ConfirmationPasswordIncorrect", section.getError("ConfirmationPasswordIncorrect").getText());
                }
            }
        }
    }

    /**
     * Check if password input is required in the current flow. Password is required if the default key is used
     * or if multiple accounts are allowed and the first stored account has a ready key.
     *
     * @param ad ActivationData
     *
     * @return true if password field should be shown
     */
    public static boolean needsPasswordInput(ActivationData ad) {
        // A default key always needs input. With any other key, input is needed only when multiple
        // accounts are allowed, more than one account is stored, and the first account's token has
        // a key and is ready.
        boolean result = false;
        if (!ad.isPasswordProtected()) {
            if (ActivationUtils.isMultiAccount()) {
                List accounts = StorageManager.getInstance().getState().getAccounts();
                if (accounts.size() > 1) {
                    ActivationData commonTokenData = StorageManager.getToken((Account) accounts.get(0));
                    if ((commonTokenData != null) && (commonTokenData.isPasswordProtected()) && (commonTokenData.isConfigured())) {
                        result = true;
                    }
                }
            }
        } else {
            result = true;
        }
        return result;
    }
}
