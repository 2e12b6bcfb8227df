/*
 * Implements affine point arithmetic on a prime-field curve. add, twice, subtract and negate each
 * build a new PrimeCurvePoint from field-element operations and carry this point's compression
 * flag over. getEncoded writes the prefix-byte form that the flag selects. Null x and y together
 * stand for the point at infinity, which every operation handles before touching coordinates. The
 * curve supplies the coefficient a, the conversion of constants into field elements, and the
 * infinity point.
 */
package unnamed;

/**
 * Point whose group law uses differences: λ = (y2−y1)/(x2−x1) for a sum and λ = (3x²+a)/(2y) for
 * doubling.
 */
public final class PrimeCurvePoint extends EcPoint {

    public PrimeCurvePoint(CurveDomain curve,
                    FieldElement x, FieldElement y) {
        this(curve, x, y, false);
    }

    /**
     * Only the null pairing of the coordinates is checked; no field check is made against the
     * curve.
     */
    public PrimeCurvePoint(CurveDomain curve,
                    FieldElement x, FieldElement y, boolean compressed) {
        super(curve, x, y);
        // Both null is the point at infinity, as PrimeCurveDomain.infinity builds it; both set is
        // an affine point.
        if ((x == null && y != null) || (x != null && y == null)) {
            throw new IllegalArgumentException("Exactly one of the field elements is null");
        }
        this.compressed = compressed;
    }

    @Override
    public final byte[] getEncoded() {
        byte[] encoded;
        // The compressed prefix is 0x02 or 0x03, taken from y's low bit. Uncompressed output is
        // 0x04|X|Y. Example: with byteLen 32 the output is 33 or 65 bytes.
        if (isInfinity()) {
            // Infinity encodes as a single byte holding 0.
            encoded = new byte[1];
        } else {

            ensureReady();
            int byteLen = (ActivationUtils.keyByteLength(x));

            if (this.compressed) {
                int ytilde = y.toBigNumber().testBit(0) ? 1 : 0;
                byte PC = (byte) (0x02 | ytilde);

                ensureReady();
                byte[] X = ActivationUtils.resizeBytes(x.toBigNumber(), byteLen);

                encoded = new byte[1 + X.length];
                encoded[0] = PC;
                System.arraycopy(X, 0, encoded, 1, X.length);

            } else {

                byte PC = (byte) 0x04;

                ensureReady();
                byte[] X = ActivationUtils.resizeBytes(x.toBigNumber(), byteLen);

                ensureReady();
                byte[] Y = ActivationUtils.resizeBytes(y.toBigNumber(), byteLen);

                // Y is copied at offset 1 + X.length, so with 32-byte coordinates it starts at
                // index 33.
                encoded = new byte[1 + X.length + Y.length];
                encoded[0] = PC;
                System.arraycopy(X, 0, encoded, 1, X.length);
                System.arraycopy(Y, 0, encoded, 1 + X.length, Y.length);

            }
        }
        return encoded;
    }

    @Override
    public final EcPoint add(EcPoint b) {

        // Infinity on either side returns the other operand unchanged.
        if (this.isInfinity()) {
            return b;
        }

        if (b.isInfinity()) {
            return this;
        }

        // Equal x would make the slope's denominator zero. Equal y means doubling; otherwise the
        // points are opposite and sum to infinity.
        if (this.x.equals(b.x)) {

            if (this.y.equals(b.y)) {
                // this == b, i.e. this must be doubled
                return twice();
            }

            // this == -b, i.e. the result is the point at infinity
            return curve.infinity();
        }

        // Chord slope and sum. On y² = x³ + 2x + 2 over p = 17, adding (5,1) and (6,3) gives L =
        // 2/1 = 2, x3 = 4 − 5 − 6 = 10 and y3 = 2(5 − 10) − 1 = 6, so the result is (10,6).
        FieldElement L = (b.y.subtract(this.y)).divide(b.x.subtract(this.x));
        FieldElement x3 = (L.square().subtract(this.x).subtract(b.x));
        FieldElement y3 = (L.multiply(this.x.subtract(x3))).subtract(this.y);

        // The sum keeps this point's compression flag, as twice and negate do.
        return new PrimeCurvePoint(curve, x3, y3, this.compressed);
    }

    @Override
    public final EcPoint twice() {
        if (this.isInfinity()) {
            return this;
        }

        // A zero y means a vertical tangent. Returning here also keeps the division by 2y below
        // from dividing by zero.
        if (this.y.toBigNumber().bitLength() == 0) {
            // if y==0 then has order 2
            return curve.infinity();
        }

        // The constants 2 and 3 are mapped into the curve's field before being used in the tangent
        // slope.
        FieldElement TWO = curve.fromBigInteger(BigNumber.valueOf(2));
        FieldElement THREE = curve.fromBigInteger(BigNumber.valueOf(3));

        // Tangent slope and double. For (5,1) on y² = x³ + 2x + 2 over p = 17: L = (75 + 2)/2 =
        // 9·9 = 13, x3 = 169 − 10 = 6 and y3 = 13(5 − 6) − 1 = 3, so the result is (6,3).
        FieldElement L = (this.x.square().multiply(THREE).add(curve.coefficientA)).divide(this.y.multiply(TWO));
        FieldElement x3 = (L.square().subtract(this.x.multiply(TWO)));
        FieldElement y3 = (L.multiply(this.x.subtract(x3))).subtract(this.y);

        return new PrimeCurvePoint(curve, x3, y3, this.compressed);
    }

    @Override
    public final EcPoint subtract(EcPoint b) {
        // Returning here keeps b.negate() off the infinity point, whose y is null.
        if (b.isInfinity()) {
            return this;
        }
        // Add -b
        return add(b.negate());
    }

    @Override
    public final EcPoint negate() {
        // Negation keeps x and the compression flag and negates y.
        return new PrimeCurvePoint(curve, x, y.negate(), this.compressed);
    }

    @Override
    final synchronized void lazyInit() {
        // A single SimplePrecomp is created lazily, synchronized on this point.
        if (null == precomp) {
            precomp = new SimplePrecomp();
        }
    }
}
