/*
 * Collects static helpers for copying byte ranges, converting between longs and big-endian bytes,
 * and reading unsigned bytes. The class also serves as an immutable pair of strings.
 */
package unnamed;

/**
 * Byte array helpers, and a pair of strings (the two parts of a split code).
 */
public final class ByteArrays {
    public final String first;
    public final String second;

    public ByteArrays(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public static byte[] subBytes(byte[] data, int offset, int length) {
        byte[] out = new byte[length];
        // arraycopy throws IndexOutOfBoundsException when offset + length passes the end of data.
        System.arraycopy(data, offset, out, 0, length);
        return out;
    }

    /** The low 32 bits, big-endian. */
    public static byte[] longToBytes(long value) {
        // Bits above 32 are dropped: 0x100000002L gives 00 00 00 02.
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    /** Unsigned big-endian value of up to 8 bytes. */
    public static long bytesToLong(byte[] data) {
        long value = 0;
        for (byte b : data) {
            // Masking with 255 stops sign extension; for example {0x01, 0xFF} gives 511. An empty
            // array gives 0.
            value = (value << 8) | (b & 255);
        }
        return value;
    }

    public static int toUnsigned(byte b) {
        return b & 255;
    }

    /** Null-safe copy. */
    public static byte[] copy(byte[] data) {
        return data == null ? null : data.clone();
    }
}
