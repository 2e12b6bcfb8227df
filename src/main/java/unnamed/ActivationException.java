package unnamed;

/**
 * The configuration could not be read.
 */
public class ActivationException extends Exception {
    public ActivationException(String message, Throwable cause) {
        super(message, cause);
    }
}
