/*
 * Carries five strings of an offline activation unchanged from one screen to the next. Every field
 * is set once in the constructor, nulls included, and is only read back through getters.
 */
package unnamed;

/**
 * The entries of the offline activation screen (9), kept for the password screen (28).
 */
public final class OfflineParams {
    private final String serial;
    private final String userId;
    private final String activationCode;
    private final String erc;
    private final String challenge;

    /**
     * The arguments go in the order serial, user id, activation code, erc, challenge. All five are
     * Strings, so a swapped pair still compiles.
     */
    public OfflineParams(String serial, String userId, String activationCode, String erc, String challenge) {
        this.serial = serial;
        this.userId = userId;
        this.activationCode = activationCode;
        this.erc = erc;
        this.challenge = challenge;
    }

    public String getSerial() {
        return serial;
    }

    public String getUserId() {
        return userId;
    }

    public String getActivationCode() {
        return activationCode;
    }

    public String getErc() {
        return erc;
    }

    public String getChallenge() {
        return challenge;
    }
}
