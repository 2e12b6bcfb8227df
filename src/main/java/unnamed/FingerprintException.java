package unnamed;

/**
 * Exception class for device fingerprint generation errors.
 * This checked exception is used to handle failures that occur
 * during the device fingerprint generation.
 */
public final class FingerprintException extends Exception {

    /**
     * Constructs a FingerprintException with an error code and default cause.
     * 
     * @param reason The error code (not stored)
     * 
     */
    public FingerprintException(final int reason) {
        // A fresh empty Throwable is used as the cause, so getCause is never null for this
        // constructor.
        this(reason, new Throwable());
    }

    /**
     * Constructs a FingerprintException with an error code and cause.
     * 
     * @param reason The error code (not stored)
     * @param cause  The underlying throwable that caused this exception
     * 
     */
    public FingerprintException(final int reason, final Throwable cause) {
        // Only the cause reaches Exception; Exception(Throwable) also sets the message to
        // cause.toString().
        super(cause);
    }
  
}
