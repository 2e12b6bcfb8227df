/*
 * Converts between a curve domain and its ASN.1 form, a sequence of a, b and an optional seed.
 * Reading builds a prime or binary curve from the field identifier, with the coefficient octets
 * read as unsigned numbers. Writing encodes each coefficient at the field's byte length and
 * appends the seed only when one is given.
 */
package unnamed;

/**
 * A curve as a sequence (a, b[, seed]) of octet strings over its field identifier.
 */
public final class CurveSequence extends EncodedSequence {
    private final CurveDomain curve;
    private final byte[] seed;

    public CurveSequence(FieldIdentifier field, EncodedSequence seq) {
        // The sequence items are a and b only; the seed read below is kept in its own field.
        super(FieldIdentifier.vector(seq.get(0), seq.get(1)));
        BigNumber a = new BigNumber(new java.math.BigInteger(1, ((OctetString) seq.get(0)).getOctets()));
        BigNumber b = new BigNumber(new java.math.BigInteger(1, ((OctetString) seq.get(1)).getOctets()));
        if (field.isPrime()) {
            // A prime field carries its modulus as the first element; order and cofactor are left
            // null.
            curve = new PrimeCurveDomain(((EncodedInteger) field.get(0)).getValue(), a, b, null, null);
        } else {
            // The field identifier's first four values go to the binary curve in this order.
            curve = new BinaryCurveDomain(field.value(0), field.value(1), field.value(2), field.value(3), a, b, null, null);
        }
        seed = seq.size() > 2 ? ((OctetString) seq.get(2)).getOctets() : null;
    }

    public CurveSequence(CurveDomain curve, byte[] seed) {
        super(seed == null ? FieldIdentifier.vector(octets(curve, curve.coefficientA), octets(curve, curve.coefficientB))
                : FieldIdentifier.vector(octets(curve, curve.coefficientA), octets(curve, curve.coefficientB), new OctetString(seed)));
        this.curve = curve;
        this.seed = seed;
    }

    private static OctetString octets(CurveDomain curve, FieldElement e) {
        // Each coefficient is sized to the coordinate byte length, for example 21 bytes for a
        // 163-bit field.
        return new OctetString(ActivationUtils.resizeBytes(e.toBigNumber(), (curve.getFieldSize() + 7) / 8));
    }

    public CurveDomain getCurve() {
        return curve;
    }

    public byte[] getSeed() {
        return seed;
    }
}
