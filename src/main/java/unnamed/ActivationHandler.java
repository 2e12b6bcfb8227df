package unnamed;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * Activates the selected instance from what the activation screens gathered. The activation data
 * (the configuration's token template, or what a server or a message returns; format in
 * ActivationData) becomes a token under the local password, stored in the selected account.
 *
 * <p>Device code (multi-device activation): 12 decimal digits, the first 8 bytes of SHA-256 over
 * the device identifier and the instance serial number (UTF-8) modulo 10^12. The instance
 * activation message carries its key block wrapped under it.
 */
public final class ActivationHandler {
    private ActivationHandler() {
    }

    /**
     * Offline activation: the serial number is the template's 3-character prefix and the entered
     * 7-character suffix, the activation code gives the key.
     */
    public static void activateSimple(String serialSuffix, String password, String userId, String activationCode, String erc) throws ApiException {
        ActivationData template = StorageManager.getActiveToken();
        String serial = template.getSerialNumber().substring(0, 3) + serialSuffix;
        store(template.activate(serial, activationCode, password), userId, password);
    }

    /** Activation from a scanned code: its SN (10 characters) and AC. */
    public static void activateFromResponse(Hashtable code, String password, String confirmation, String userId, String activationPassword) throws ApiException {
        ActivationData template = StorageManager.getActiveToken();
        ActivationChecks.validatePassword(template, password, confirmation, currentSettings());
        store(template.activate((String) code.get("SN"), (String) code.get("AC"), password), userId, password);
    }

    /**
     * Online activation: the activation data the registration returned, its key block unwrapped
     * with code (the activation password; null when the block is in clear).
     */
    public static void activateWithOtp(String password, String confirmation, String userId, String fad, String erc, String code, String clientNonce) throws ApiException {
        ActivationData data = readActivationData(fad, ((StandardActivationMode) currentFlow().currentOption).getData());
        ActivationChecks.validatePassword(data, password, confirmation, currentSettings());
        store(data.activate(null, code, password), userId, password);
    }

    /**
     * Without a registration server the configuration's template is the activation data (no key
     * block): the authorization code then plays the activation code.
     */
    public static ActivationResult recoverActivation(String registrationId, String authorizationCode, String activationPassword) {
        AbstractFlowManager.getInstance().getSelectedCredential().setRegistrationId(registrationId);
        String fad = ActivationUtils.bytesToHex(StorageManager.getActiveToken().getStaticVector());
        return new ActivationResult(null, null, fad, null, null, null, null, authorizationCode);
    }

    /** The post-activation request of the current activation, filled for this code. */
    public static HttpRequest buildRequest(String otp, String challenge, String initialVector, String serverNonce, ActivationData token) {
        PostActivation post = currentFlow().currentOption.getResponse();
        Account account = AbstractFlowManager.getInstance().getSelectedCredential();
        HttpRequest request = post.getScanState().getDataSpec().copy();
        ActivationUtils.putParameter(request, "%_RegistrationIdentifier_%", account.getRegistrationId());
        ActivationUtils.putParameter(request, "%_UserIdentifier_%", account.getUserId());
        ActivationUtils.putParameter(request, "%_SerialNumber_%", token.getSerialNumber());
        ActivationUtils.putParameter(request, "%_SequenceNumber_%", Integer.toString(token.getSequenceNumber()));
        ActivationUtils.putParameter(request, "%_CryptoAppIndex_%", Integer.toString(post.getStep()));
        ActivationUtils.putParameter(request, "%_OTP_%", otp);
        ActivationUtils.putParameter(request, "%_Challenge_%", challenge);
        ActivationUtils.putParameter(request, "%_InitialVector_%", initialVector);
        ActivationUtils.putParameter(request, "%_Nonce_%", serverNonce);
        return request;
    }

    /** Whether the token's activation data comes in a second, online step. */
    public static boolean supportsOnlineActivation(ActivationData token) {
        return token != null && token.isOnlineAllowed();
    }

    /**
     * Checks a licence activation message (type 1, or type 0 as a secure channel message brings it
     * to TransactionPresenter, for this configuration's token) and gives the device code the
     * instance activation is wrapped under.
     */
    public static String activateWithToken(LicenseActivation section, InstanceActivationMessage message) throws ApiException {
        if (message.type > 1) {
            throw new ApiException("MultiDeviceLicenseActivationMessageImageNotValid", section.getError("MultiDeviceLicenseActivationMessageImageNotValid").getText());
        }
        // The licence names the configuration's token (getToken(null)), not the serial of an
        // instance being reactivated.
        if (!StorageManager.getToken(null).getLicenseId().equals(message.licenseId)) {
            throw new ApiException("MultiDeviceLicenseActivationMessageGroupIncorrect", section.getError("MultiDeviceLicenseActivationMessageGroupIncorrect").getText());
        }
        return deviceCode(message.serialNumber);
    }

    /**
     * Instance activation: the message (type 0) holds the activation data, its key block wrapped
     * under this device's code; password and confirmation are the local password entered.
     */
    public static void activateWithBiometry(MultiDeviceActivation activation, InstanceActivationMessage message, String password, String confirmation, String userId) throws PlainException {
        InstanceActivation section = activation.getInstanceActivation();
        if (message == null || message.type != 0) {
            throw new ApiException("MultiDeviceInstanceActivationMessageImageNotValid", section.getError("MultiDeviceInstanceActivationMessageImageNotValid").getText());
        }
        ActivationData data = readActivationData(message.text, section);
        if (password != null) {
            ActivationChecks.validatePassword(data, password, confirmation, activation.getSettings());
        }
        store(data.activate(message.serialNumber, deviceCode(message.serialNumber), password), userId, password);
    }

    static String deviceCode(String serialNumber) {
        String source = DeviceIdentifierManager.getInstance().getDeviceId() + serialNumber;
        byte[] hash = ActivationUtils.computeDigest((byte) 3, source.getBytes(StandardCharsets.UTF_8)).getData();
        String digits = new BigInteger(1, ByteArrays.subBytes(hash, 0, 8)).mod(BigInteger.TEN.pow(12)).toString();
        return "000000000000".substring(digits.length()) + digits;
    }

    private static ActivationData readActivationData(String data, ActivationSection section) throws ApiException {
        try {
            return new ActivationData(data);
        }
        catch (CodedException e) {
            throw new ApiException(ActivationUtils.buildErrorMessage(section, new PayloadException(e.code), 0), e);
        }
    }

    private static ActivationFlow currentFlow() {
        return (ActivationFlow) AbstractFlowManager.getInstance().getCurrentFlow();
    }

    private static ActivationSection currentSettings() {
        return currentFlow().currentOption.getSettings();
    }

    /**
     * The activated token goes into the selected account, which is then complete and saved with
     * its key (the static vector); the password is cached. A new instance is named after its serial
     * number, as migrated ones are (the store keeps only named instances). It counts as
     * post-activated (kept at the next start) now unless a server post-activation must confirm it.
     */
    private static void store(ActivationData token, String userId, String password) throws ApiException {
        Account account = AbstractFlowManager.getInstance().getSelectedCredential();
        if (account.getName() == null) {
            account.setName(token.getSerialNumber());
        }
        account.setSv(token.getStaticVector());
        account.setDv(token.getDynamicVector());
        if (!ActivationUtils.isEmpty(userId)) {
            account.setUserId(userId);
        }
        account.setInitialized(true);
        account.setPostAct(account.isAutoSubmit());
        ActivationChecks.storeKeyAndPassword(token.getStaticVector(), password);
    }
}
