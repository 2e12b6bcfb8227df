/*
 * A plain holder that the message decoder fills through setters and that readers query afterwards.
 * Nothing is checked or derived here, so each getter returns exactly what was set. Every field
 * keeps its Java default (false, zero or null) until its setter runs.
 */
package unnamed;

/**
 * A secure transaction message as TransactionPresenter.parseMessage decodes it. The message text is
 * hex: its first six digits are a header, the rest is the base-40 encoded content.
 * <ul>
 * <li>bits 16-18 of the header + 1 (setVersion, 1 to 8): the crypto application (slot) that answers
 * the message;</li>
 * <li>bit 7 (flag A): extended, the message asks for a response code; bit 6 (flag B): biometric;
 * bit 5 (flag C): offline, the password is entered on the device; bit 3 (flag D): kept only;</li>
 * <li>bits 0-1 (mode, 0 or 1): the encoding of the content's values, as FormatSpec.parse takes it
 * (0 plain, 1 mapped).</li>
 * </ul>
 * The content is one value (kind 2), or a header value followed by one item (kind 1) or by
 * name=value pairs (kind 0), separated by '&amp;'.
 */
public final class TransactionData {
    /**
     * Stored as setVersion receives it; getSlot widens the byte to int, which leaves values 1 to 8
     * unchanged.
     */
    private byte slot;
    private boolean extended;
    private boolean biometric;
    private boolean offline;
    private boolean flagD;
    /**
     * Stored as a byte; getEncoding returns the same value widened to int.
     */
    private byte mode;
    /**
     * Tells readers which of value, headerValue and pairs describe the content, following the
     * kinds listed in the class comment.
     */
    private int kind;
    private FormatSpec value;
    private FormatSpec headerValue;
    /**
     * Kept by reference and not copied, so the decoder and readers share one array, and later
     * changes to it show through getPairs.
     */
    private Pair[] pairs;

    public void setVersion(byte version) {
        slot = version;
    }

    public int getSlot() {
        return slot;
    }

    public void setFlagA(boolean value) {
        extended = value;
    }

    public boolean isExtended() {
        return extended;
    }

    public void setFlagB(boolean value) {
        biometric = value;
    }

    public boolean isBiometric() {
        return biometric;
    }

    public void setFlagC(boolean value) {
        offline = value;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setFlagD(boolean value) {
        flagD = value;
    }

    public void setMode(byte value) {
        mode = value;
    }

    public int getEncoding() {
        return mode;
    }

    public void setKind(int value) {
        kind = value;
    }

    public int getKind() {
        return kind;
    }

    public void setValue(FormatSpec value) {
        this.value = value;
    }

    public FormatSpec getValue() {
        return value;
    }

    public void setHeaderValue(FormatSpec value) {
        headerValue = value;
    }

    public FormatSpec getHeaderValue() {
        return headerValue;
    }

    public void setPairs(Pair[] value) {
        pairs = value;
    }

    public Pair[] getPairs() {
        return pairs;
    }
}
