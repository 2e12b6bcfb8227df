/*
 * Plain mutable holder pairing a type byte with a length and payload bytes.
 */
package unnamed;

final class BlockHeader {
    public byte type;
    public int length;
    public byte[] payload;
}
