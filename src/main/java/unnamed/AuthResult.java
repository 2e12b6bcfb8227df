package unnamed;

/**
 * AuthResult is a specialized ErrorDetail that can store key bytes along with other contextual information.
 */
public final class AuthResult extends ErrorDetail {

    /**
     * AuthResult constructor from an error code.
     *
     * @param baseErrorCode The internal error code assigned to this instance.
     */
    public AuthResult(final int baseErrorCode) {
        super(baseErrorCode);
    }

    /**
     * AuthResult constructor from a nested exception, always using the internal exception code -4999.
     *
     * @param baseErrorCode Ignored. 
     * @param nestedExc     The nested Exception.
     */
    public AuthResult(final int baseErrorCode, final Throwable nestedExc) {
        // The passed code is replaced by -4999; key and payload stay null.
        super(-4999, nestedExc);
    }

    /**
     * AuthResult constructor from an error code and a set of parameters.
     *
     * @param baseErrorCode  The internal error code assigned to this instance.
     * @param errSize       Not used.
     * @param rawData       The contextual bytes.
     * @param offset       Offset into the byte array.
     * @param keyData       The key bytes.
     */
    public AuthResult(final int baseErrorCode, final int errSize, final byte[] rawData, final int offset, final byte[] keyData) {
        // errSize is ignored by ErrorDetail, and offset is not checked against the length of
        // rawData.
        super(baseErrorCode, errSize, rawData, offset);
        // The key is stored through ByteArrays.copy rather than as keyData itself.
        key = ByteArrays.copy(keyData);
    }

    /**
     * Key getter.
     *
     * @return A copy of the key bytes.
     */
    public byte[] getKey() {
        // Returns ByteArrays.copy of the field, not the field; the field is null unless the full
        // constructor was used.
        return ByteArrays.copy(key);
    }

    /** The key bytes. */
    private byte[] key;

}
