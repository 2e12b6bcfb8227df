/*
 * Runs the registration request of an activation. Each public method takes the section of the
 * current flow's option, and send fills the request with the registration id and authorization
 * code and returns the reply as a Hashtable of named values. The standard path turns the reply
 * into an ActivationResult, and the licence path returns one message string. The five-string
 * overload hands values already received to ActivationHandler.
 */
package unnamed;

import java.security.SecureRandom;
import java.util.Hashtable;

/**
 * Registers the device with the registration server of the current activation (the URL of its
 * configuration, %_RegistrationIdentifier_% and %_AuthorizationCode_% filled in).
 *
 * <p>Replies (XML elements, or key=value for XFAD): standard activation XFAD, the activation data
 * (hex, ActivationData), with optional USERID, CHALLENGE, ERC, ENCRYPTEDSERVERNONCE and
 * INITIALVECTOR; licence activation LICENSE_ACTIVATION_MESSAGE, a message of type 1
 * (InstanceActivationMessage).
 */
public final class RegistrationActivator {
    private RegistrationActivator() {
    }

    /**
     * Asks the server for the activation data. In nonce mode a client nonce (16 random bytes, hex)
     * goes along as %_Nonce_%. The activation password is kept as the code that unwraps the key.
     */
    public static ActivationResult activateDevice(String activationPassword, String authorizationCode, String registrationId, boolean linked) throws ApiException {
        // The current flow must be an ActivationFlow whose current option is a
        // StandardActivationMode; any other type fails here with a ClassCastException.
        StandardActivation section = ((StandardActivationMode) ((ActivationFlow) AbstractFlowManager.getInstance().getCurrentFlow()).currentOption).getData();
        HttpRequest request = section.getMessages().getDataSpec().copy();
        String nonce = null;
        // The nonce is 16 SecureRandom bytes, hex-encoded to 32 characters, and goes back in the
        // result next to ENCRYPTEDSERVERNONCE. Outside nonce mode it stays null.
        if (ActivationUtils.isNonceMode()) {
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            nonce = ActivationUtils.bytesToHex(random);
        }
        ActivationUtils.putParameter(request, "%_Nonce_%", nonce);
        Hashtable reply = send(request, section, registrationId, authorizationCode);
        // A null reply yields a result with every field null rather than an exception.
        if (reply == null) {
            return new ActivationResult(null, null, null, null, null, null, null, null);
        }
        // An absent or empty XFAD raises ActivationDataMissing with the section's configured error
        // text. Every other reply value may be missing and passes through as null.
        String fad = (String) reply.get("XFAD");
        if (ActivationUtils.isEmpty(fad)) {
            throw new ApiException("ActivationDataMissing", section.getError("ActivationDataMissing").getText());
        }
        return new ActivationResult(nonce, (String) reply.get("ENCRYPTEDSERVERNONCE"), fad, (String) reply.get("ERC"),
                (String) reply.get("INITIALVECTOR"), (String) reply.get("USERID"), (String) reply.get("CHALLENGE"), activationPassword);
    }

    /** Nonce mode: the activation data's key block comes in clear. */
    public static void activateDevice(String password, String confirmation, String userId, String fad, String erc) throws ApiException {
        // The last two arguments to activateWithOtp are always passed as null.
        ActivationHandler.activateWithOtp(password, confirmation, userId, fad, erc, null, null);
    }

    /** Licence activation: the message the server returns (null while the manager is stopped). */
    public static String registerDevice(String activationPassword, String authorizationCode, String registrationId) throws ApiException {
        // The current option must be a MultiDeviceActivation here, and the request template comes
        // from its licence section's PIN options.
        LicenseActivation section = ((MultiDeviceActivation) ((ActivationFlow) AbstractFlowManager.getInstance().getCurrentFlow()).currentOption).getLicenseActivation();
        Hashtable reply = send(section.getPinOptions().getDataSpec().copy(), section, registrationId, authorizationCode);
        return reply == null ? null : (String) reply.get("LICENSE_ACTIVATION_MESSAGE");
    }

    private static Hashtable send(HttpRequest request, ActivationSection section, String registrationId, String authorizationCode) throws ApiException {
        // The selected credential gets the registration id before the request goes out, so it
        // keeps that id even when sending fails.
        AbstractFlowManager.getInstance().getSelectedCredential().setRegistrationId(registrationId);
        ActivationUtils.putParameter(request, "%_RegistrationIdentifier_%", registrationId);
        ActivationUtils.putParameter(request, "%_AuthorizationCode_%", authorizationCode);
        return NetworkManager.getInstance().sendRequest(request, section);
    }
}
