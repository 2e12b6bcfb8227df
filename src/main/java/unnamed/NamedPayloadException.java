package unnamed;

/**
 * ErrorDetail which also holds a name.
 */
public final class NamedPayloadException extends ErrorDetail {
    
    /**
     * NamedPayloadException constructor from an error code.
     *
     * @param baseErrorCode The error code assigned to this instance.
     */
    public NamedPayloadException(final int baseErrorCode) {
        super(baseErrorCode);
    }

    /**
     * NamedPayloadException constructor from a nested exception, always using the internal exception code -4999.
     *
     * @param baseErrorCode Ignored. 
     * @param throwable     The nested Exception.
     */
    public NamedPayloadException(final int baseErrorCode, final Throwable throwable) {
        // The passed code is replaced by -4999; name stays null for this constructor and the one
        // above.
        super(-4999, throwable);
    }
    
    /**
     * NamedPayloadException constructor from an error code, payload and name.
     *
     * @param baseErrorCode  The error code assigned to this instance.
     * @param ignoredSize Not used.
     * @param payload       The payload bytes.
     * @param offset       The payload offset.
     * @param baseName  The associated name.
     */
    public NamedPayloadException(final int baseErrorCode, final int ignoredSize, 
            final byte[] payload, final int offset, final String baseName) {
        // ignoredSize goes to ErrorDetail, which ignores it; offset is not checked against
        // the length of payload.
        super(baseErrorCode, ignoredSize, payload, offset);
        // Only this constructor sets the name, and null is accepted.
        name = baseName;
    }

    /**
     * Name getter.
     *
     * @return The associated name.
     */
    public String getName() {
        // Null for instances built with either of the shorter constructors.
        return name;
    }
    
    /** The associated name. */
    private String name;
  
}
