package unnamed;

/**
 * Signals that a biometric or local check was abandoned; the flow then cancels instead of showing
 * an error.
 */
public class PlainException extends RuntimeException {
}
