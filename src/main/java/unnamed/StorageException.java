/*
 * Passes the message and the underlying cause unchanged to RuntimeException, so callers can read
 * the original failure through getCause.
 */
package unnamed;

/**
 * The encrypted store could not be read or written: a wrong key, damaged data or a file error.
 * Unchecked, because SecureStore reopens and commits the store from methods that declare nothing.
 */
public class StorageException extends RuntimeException {

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
