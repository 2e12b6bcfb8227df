/*
 * Carries an activation-data error code both as a public field and inside the message text.
 */
package unnamed;

/**
 * Activation data that cannot be read; code is one of the ActivationData error codes.
 */
public class CodedException extends Exception {
    public final int code;

    public CodedException(int code) {
        super("Activation data error " + code);
        this.code = code;
    }
}
