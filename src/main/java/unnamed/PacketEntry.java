package unnamed;

/**
 * A slot's data-field policy: field count (code), minimum (header) and maximum (footer) lengths.
 * ChallengePolicy is the implementation.
 */
public abstract class PacketEntry {
    public abstract byte getCode();

    public abstract byte[] getHeader();

    public abstract byte[] getFooter();

    public abstract boolean isSealed();

    public final byte getFieldCount() {
        return getCode();
    }

    public final int getCount() {
        return getCode();
    }

    public final byte[] getMaxLengths() {
        return getFooter();
    }
}
