/*
 * Holds, immutably, the four credential values read from a scanned image, each exposed through a
 * getter with no checks or defaults.
 */
package unnamed;

/**
 * The credentials read from a scanned credential image: registration id, authorization code,
 * activation password and user id, each null when the image does not carry it.
 */
public final class CredentialImage {
    private final String registrationId;
    private final String authorizationCode;
    private final String activationPassword;
    private final String userId;

    /**
     * Any argument may be null. Values are stored as given and returned unchanged, so callers must
     * null-check each one.
     */
    public CredentialImage(String registrationId, String authorizationCode, String activationPassword, String userId) {
        this.registrationId = registrationId;
        this.authorizationCode = authorizationCode;
        this.activationPassword = activationPassword;
        this.userId = userId;
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public String getAuthorizationCode() {
        return authorizationCode;
    }

    public String getActivationPassword() {
        return activationPassword;
    }

    public String getUserId() {
        return userId;
    }
}
