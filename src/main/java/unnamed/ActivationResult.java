package unnamed;

/**
 * ErrorDetail of an activation: the values the registration server or a recovery returns
 * (nonces, activation data, ERC, initial vector, user id, challenge, activation password) and a
 * header.
 */
public class ActivationResult extends ErrorDetail {
    private byte[] header;
    private String clientNonce;
    private String encryptedServerNonce;
    private String fad;
    private String erc;
    private String initialVector;
    private String userId;
    private String challenge;
    private String password;

    public ActivationResult(final int resultCode) {
        super(resultCode);
    }

    public ActivationResult(final int resultCode, final Throwable throwable) {
        super(resultCode, throwable);
    }

    public ActivationResult(final int resultCode, final int len, final byte[] data, final int offset) {
        super(resultCode, len, data, offset);
    }

    /**
     * A successful result (code 0) with the given values; any of them may be null.
     */
    public ActivationResult(String clientNonce, String encryptedServerNonce, String fad, String erc,
            String initialVector, String userId, String challenge, String password) {
        super(0);
        this.clientNonce = clientNonce;
        this.encryptedServerNonce = encryptedServerNonce;
        this.fad = fad;
        this.erc = erc;
        this.initialVector = initialVector;
        this.userId = userId;
        this.challenge = challenge;
        this.password = password;
    }

    public final void setHeader(byte[] header) {
        this.header = ByteArrays.copy(header);
    }

    public final String getClientNonce() {
        return clientNonce;
    }

    public final String getEncryptedServerNonce() {
        return encryptedServerNonce;
    }

    public final String getFad() {
        return fad;
    }

    public final String getErc() {
        return erc;
    }

    public final String getInitialVector() {
        return initialVector;
    }

    public final String getUserId() {
        return userId;
    }

    public final String getChallenge() {
        return challenge;
    }

    public final String getPassword() {
        return password;
    }
}
