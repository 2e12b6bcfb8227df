package unnamed;

/**
 * ErrorDetail is a specialized BaseResult that can store contextual information along with the error code.
 */
public class ErrorDetail extends BaseResult {

    /**
     * ErrorDetail constructor from an error code.
     *
     * @param baseErrorCode The error code assigned to this instance.
     */
    public ErrorDetail(final int baseErrorCode) {
        // Leaves contextBytes null and startIndex 0.
        super(baseErrorCode);
    }

    /**
     * ErrorDetail constructor from a nested exception.
     *
     * @param baseErrorCode The error code assigned to this instance. 
     * @param throwable     The nested Exception.
     */
    public ErrorDetail(final int baseErrorCode, final Throwable throwable) {
        // Also leaves contextBytes null and startIndex 0; the throwable is forwarded to
        // BaseResult.
        super(baseErrorCode, throwable);
    }

    /**
     * ErrorDetail constructor from an error code and a payload.
     *
     * @param baseErrorCode  The error code assigned to this instance.
     * @param errSize       Not used.
     * @param rawData       The contextual bytes.
     */
    public ErrorDetail(final int baseErrorCode, final int errSize, final byte[] rawData) {
        // Delegates with offset 0, so the payload is treated as starting at its first byte.
        this(baseErrorCode, errSize, rawData, 0);
    }

    /**
     * ErrorDetail constructor from an error code, a payload and an offset.
     *
     * @param baseErrorCode  The error code assigned to this instance.
     * @param errIgnored       Not used.
     * @param rawData       The contextual bytes.
     * @param idx       The offset into rawData.
     */
    public ErrorDetail(final int baseErrorCode, final int errIgnored, final byte[] rawData, final int idx) {
        // errIgnored is dropped; only the code, the bytes and idx are kept.
        super(baseErrorCode);
        // The stored array comes from ByteArrays.copy rather than being rawData itself.
        contextBytes = ByteArrays.copy(rawData);
        // Not checked against rawData's length; a negative or out-of-range value is stored as is.
        startIndex = idx;
    }

    /**
     * ContextBytes getter.
     *
     * @return A copy of the associated byte array.
     */
    public final byte[] getPayload() {
        // Returns ByteArrays.copy of the field rather than the field; for instances built without
        // a payload, the field is null.
        return ByteArrays.copy(contextBytes);
    }

    /**
     * StartIndex getter.
     *
     * @return The offset into contextBytes.
     */
    public final int getOffset() {
        return startIndex;
    }

    /** The associated byte array. */
    private byte[] contextBytes;

    /** The offset into contextBytes. */
    private int startIndex;

}
