/*
 * Declares what a slot policy answers: a byte field count, arrays of per-field minimum and maximum
 * lengths, and a sealed flag.
 */
package unnamed;

/**
 * A slot's data-field policy: field count, minimum and maximum lengths.
 * ChallengePolicy is the implementation.
 */
public abstract class PacketEntry {
    public abstract byte getFieldCount();

    public abstract byte[] getMinLengths();

    public abstract byte[] getMaxLengths();

    public abstract boolean isSealed();
}
