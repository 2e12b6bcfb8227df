package unnamed;

/**
 * ActivationResult which also holds a label.
 */
public final class TaggedResult extends ActivationResult {

    /**
     * Public constructor for TaggedResult.
     *
     * @param resultCode        The base result code.
     */
    public TaggedResult(final int resultCode) {
        super(resultCode);
    }

    /**
     * Public constructor for TaggedResult, always using the internal exception code -4999.
     *
     * @param resultCode        Ignored.
     * @param throwable         A throwable.
     */
    public TaggedResult(final int resultCode, final Throwable throwable) {
        // The passed code is replaced by -4999; label stays null.
        super(-4999, throwable);
    }

    /**
     * Public constructor for TaggedResult, always using result code 0.
     *
     * @param resultCode    Ignored.
     * @param len       Passed to the parent.
     * @param attrData  The header bytes.
     * @param fileData  The raw data.
     * @param data      The label.
     */
    public TaggedResult(final int resultCode, final int len, final byte[] attrData,
            final byte[] fileData, final String data) {
        // The result code is always 0 whatever resultCode holds; fileData becomes the payload at
        // offset 0, and len is only forwarded.
        super(0, len, fileData, 0);
        // Called explicitly on the parent after construction, so the header can only be set once
        // the parent is fully built.
        super.setHeader(attrData);
        // Null is accepted; the shorter constructors leave the label null.
        label = data;
    }

    /**
     * Label getter.
     *
     * @return The label.
     */
    public String getLabel() {
        return label;
    }
 

    /** The label. */
    private String label;
        
}
