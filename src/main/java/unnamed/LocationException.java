package unnamed;

/**
 * LocationException class.
 */
public final class LocationException extends Exception {

    /**
     * Creates an instance from an error code.
     *
     * @param reason The error code assigned to this instance of the exception.
     */
    protected LocationException(final int reason) {
        // A fresh empty Throwable is used as the cause, so getCause is never null for this
        // constructor.
        this(reason, new Throwable());
    }

    /**
     * Creates an instance from an error code and a cause.
     *
     * @param reason  The error code assigned to an instance of this exception class. 
     * @param nestedExc      The error cause.
     */
    protected LocationException(final int reason, final Throwable nestedExc) {
        super(nestedExc);
        // The code is exposed only through getMessage; there is no getter for it.
        errorCode = reason;
    }

    /**
     * Get detail message about this Exception.
     *
     * @return The detail (description) String.
     */
    @Override
    public String getMessage() {
        // For example, code -4704 gives "ErrorCode=-4704"; the cause's message is not included.
        final StringBuffer msg = new StringBuffer();
        msg.append("ErrorCode=");
        msg.append(errorCode);
        return msg.toString();
    }

    /**
     * Get the nested exception associated with this exception.
     *
     * @return The exception caught that caused this Exception to be thrown.
     */
    @Override
    public Throwable getCause() {
        return super.getCause();
    }
    
    /** The error code. */
    private int errorCode;
   
}
