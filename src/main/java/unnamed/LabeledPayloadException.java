package unnamed;

/**
 * ErrorDetail which also holds a name and an alias.
 */
public final class LabeledPayloadException extends ErrorDetail {
    
    /**
     * LabeledPayloadException constructor from an error code.
     *
     * @param baseErrorCode The error code assigned to this instance.
     */
    public LabeledPayloadException(final int baseErrorCode) {
        super(baseErrorCode);
    }

    /**
     * LabeledPayloadException constructor from a nested exception, always using the internal exception code -4999.
     *
     * @param baseErrorCode Ignored. 
     * @param throwable     The nested Exception.
     */
    public LabeledPayloadException(final int baseErrorCode, final Throwable throwable) {
        // The passed code is replaced by -4999; name and alias both stay null.
        super(-4999, throwable);
    }
    
    /**
     * LabeledPayloadException constructor from an error code, payload, name and alias.
     *
     * @param baseErrorCode  The error code assigned to this instance.
     * @param ignoredSize Not used.
     * @param payload       The payload bytes.
     * @param offset       The payload offset.
     * @param baseName  The associated name.
     * @param aliasName    The alias.
     */
    public LabeledPayloadException(final int baseErrorCode, final int ignoredSize, 
            final byte[] payload, final int offset, final String baseName, final String aliasName) {
        // ignoredSize is ignored by ErrorDetail, and offset is not checked against the length
        // of payload.
        super(baseErrorCode, ignoredSize, payload, offset);
        // Name and alias are independent; either may be null and neither is checked.
        name = baseName;
        alias = aliasName;
    }

    /**
     * Name getter.
     *
     * @return The associated name.
     */
    public String getName() {
        return name;
    }
    
    /**
     * Alias getter.
     *
     * @return The alias.
     */
    public String getAlias() {
        // Null unless the full constructor was used.
        return alias;
    }
    
    /**
     * The code as data sent to a server: the name.
     */
    public String getData() {
        return name;
    }

    /** The associated name. */
    private String name;
    
    /** The alias. */
    private String alias;
  
}
