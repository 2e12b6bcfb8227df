/*
 * Describes a curve over a prime or binary field and turns encoded points back into points.
 * Subclasses supply field conversion, the point at infinity, point creation and decompression.
 * decodePoint checks the lead byte and the total length against the field's byte size, then hands
 * off to those hooks. open adds hex decoding in front of decodePoint.
 */
package unnamed;

/**
 * An elliptic curve: coefficients a and b of its field, point decoding (X9.62: 00 infinity,
 * 02/03 compressed, 04 uncompressed).
 */
public abstract class CurveDomain {
    public FieldElement coefficientA;
    public FieldElement coefficientB;
    final BigNumber order;
    final BigNumber cofactor;

    CurveDomain(BigNumber order, BigNumber cofactor) {
        this.order = order;
        this.cofactor = cofactor;
    }

    public abstract FieldElement fromBigInteger(BigNumber value);

    public abstract int getFieldSize();

    public abstract EcPoint infinity();

    abstract EcPoint createPoint(FieldElement x, FieldElement y, boolean compressed);

    /** The point with x and the y selected by the compression bit. */
    abstract EcPoint decompress(int yBit, BigNumber x);

    public final EcPoint decodePoint(byte[] encoded) {
        // Bytes per coordinate, rounded up. A 163-bit field gives 21, so a compressed encoding is
        // 22 bytes and an uncompressed one is 43.
        int len = (getFieldSize() + 7) / 8;
        // An empty array throws ArrayIndexOutOfBoundsException here, before any case is chosen.
        switch (encoded[0]) {
            case 0:
                if (encoded.length != 1) {
                    throw new IllegalArgumentException("Incorrect length for infinity encoding");
                }
                return infinity();
            case 2:
            case 3:
                if (encoded.length != len + 1) {
                    throw new IllegalArgumentException("Incorrect length for compressed encoding");
                }
                // The lead byte's low bit selects y: 02 gives 0 and 03 gives 1. The x bytes are
                // read as an unsigned number.
                return decompress(encoded[0] & 1, new BigNumber(new java.math.BigInteger(1, ByteArrays.subBytes(encoded, 1, len))));
            case 4:
                if (encoded.length != 2 * len + 1) {
                    throw new IllegalArgumentException("Incorrect length for uncompressed encoding");
                }
                // Both coordinates are unsigned big-endian, x first, and the new point is marked
                // uncompressed.
                return createPoint(fromBigInteger(new BigNumber(new java.math.BigInteger(1, ByteArrays.subBytes(encoded, 1, len)))),
                        fromBigInteger(new BigNumber(new java.math.BigInteger(1, ByteArrays.subBytes(encoded, 1 + len, len)))), false);
            default:
                throw new IllegalArgumentException("Invalid point encoding 0x" + Integer.toString(encoded[0] & 255, 16));
        }
    }

    /** A point from the hex of its encoding. */
    public final EcPoint open(String hex) {
        return decodePoint(ActivationUtils.hexToBytes(hex));
    }
}
