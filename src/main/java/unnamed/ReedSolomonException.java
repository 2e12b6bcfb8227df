/*
 * Carries the underlying decoder failure as its cause and has no message of its own.
 */
package unnamed;

/**
 * Thrown when a block has more errors than its check words can correct.
 */
final class ReedSolomonException extends Exception {

    ReedSolomonException(final Throwable cause) {
        super(cause);
    }
}
