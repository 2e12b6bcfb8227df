package unnamed;

/**
 * Exception with a numeric code.
 */
public final class CodedError extends Exception {

    /**
     * Creates an instance from an error code.
     *
     * @param reason the error code assigned to this instance of the exception.
     */
    protected CodedError(final int reason) {
        // Delegates with a null cause, so getCause returns null for this constructor.
        this(reason, null);
    }

    /**
     * Creates an instance from an error code and a cause.
     *
     * @param reason The error code assigned to this instance of the exception. 
     * @param thrown The inner Exception thrown.
     */
    protected CodedError(final int reason, final Throwable thrown) {
        // The constructors are protected and the class is final, so instances can only be created
        // from within this package.
        code = reason;
        cause = thrown;
    }

    /**
     * Get the error code assigned to an instance of this exception class.
     *
     * @return The error code.
     */
    public final int getCode() {
        return code;
    }

    /**
     * Get the inner exception.
     *
     * @return The inner exception.
     */
    @Override
    public final Throwable getCause() {
        // Overrides Throwable's own cause with this field, so callers see exactly what the
        // constructor received, including null.
        return cause;
    }
    
    /**
     * Error code.
     */
    private int code;

    /**
     * Inner Exception thrown.
     */
    private Throwable cause;

}
