/*
 * Points on a BinaryCurveDomain curve with the binary group law. addPoint handles infinity and
 * equal-x cases before it uses the chord slope, twice uses the tangent slope, and subtractPoint
 * adds the negation. Each new point carries this point's compression flag, which getEncoded reads
 * to choose the compressed or uncompressed form. add and subtract first require both points to
 * have equal curves and then cast the other point to BinaryCurvePoint. lazyInit picks the
 * precomputation object once, based on the curve type.
 */
package unnamed;

/**
 * Point whose group law builds the slope from sums, λ = (y1+y2)/(x1+x2), and whose negation is (x,
 * x+y). Both coordinates may be null together.
 */
public final class BinaryCurvePoint extends EcPoint {
    public BinaryCurvePoint(CurveDomain curve, FieldElement x, FieldElement y) {
        this(curve, x, y, false);
    }

    /**
     * A point with one coordinate null and the other set is rejected.
     */
    public BinaryCurvePoint(CurveDomain curve,
                   FieldElement x, FieldElement y, boolean compressed) {
        super(curve, x, y);

        if ((x == null && y != null) || (x != null && y == null)) {
            throw new IllegalArgumentException("Exactly one of the field elements is null");
        }

        // Field checks run only when coordinates are present. Both coordinates and the curve's a
        // coefficient must share one field.
        if (x != null) {
            BinaryFieldElement.checkSameField(this.x, this.y);
            if (curve != null) {
                // x and y were checked against each other just above, so checking x against a
                // brings y into the same field as well.
                BinaryFieldElement.checkSameField(this.x, curve.coefficientA);
            }
        }

        this.compressed = compressed;
    }

    /**
     * Infinity encodes as one zero byte. Otherwise the output is 0x04|X|Y, or 0x02/0x03|X when
     * compressed, with each coordinate padded to the x field's byte length. Example: a 32-byte
     * field gives 65 bytes uncompressed and 33 compressed.
     */
    @Override
    public final byte[] getEncoded() {
        byte[] encoded;
        if (isInfinity()) {
            encoded = new byte[1];
        } else {
            ensureReady();
            int byteLen = (ActivationUtils.keyByteLength(x));

            ensureReady();
            byte[] X = ActivationUtils.resizeBytes(x.toBigNumber(), byteLen);

            if (this.compressed) {
                encoded = new byte[1 + (byteLen)];

                // The prefix becomes 0x03 only when x is not zero and the low bit of y/x is set.
                encoded[0] = (byte) 0x02;

                // The 0x03 prefix marks an odd y/x.
                if (!x.toBigNumber().equals(CurveConstants.ZERO)) {
                    if (y.multiply(x.invert()).toBigNumber().testBit(0)) {
                        encoded[0] = (byte) 0x03;
                    }
                }
                System.arraycopy(X, 0, encoded, 1, byteLen);

            } else {
                ensureReady();
                // Y is padded to the length of x too, so the two halves have equal size.
                byte[] Y = ActivationUtils.resizeBytes(y.toBigNumber(), byteLen);

                encoded = new byte[1 + (byteLen) + (byteLen)];

                encoded[0] = (byte) 0x04;

                System.arraycopy(X, 0, encoded, 1, byteLen);
                // Y starts right after the prefix byte and the byteLen bytes of X.
                System.arraycopy(Y, 0, encoded, 1 + byteLen, byteLen);
            }
        }
        return encoded;
    }

    private static void checkSameCurve(EcPoint pointA, EcPoint pointB) {
        // Compared with equals, so the curve class decides what counts as the same curve.
        if (!pointA.curve.equals(pointB.curve)) {
            throw new IllegalArgumentException("Only points on the same curve can be added or subtracted");
        }
    }

    @Override
    public final EcPoint add(EcPoint b) {
        checkSameCurve(this, b);
        // A point of another EcPoint class on an equal curve fails this cast with a
        // ClassCastException.
        return addPoint((BinaryCurvePoint) b);
    }

    /**
     * Infinity is the identity, so the other operand is returned unchanged.
     */
    public final BinaryCurvePoint addPoint(BinaryCurvePoint b) {
        if (isInfinity()) {
            // Returns b itself, so the result keeps b's compression flag, unlike the general case
            // below.
            return b;
        }

        if (b.isInfinity()) {
            return this;
        }

        final BinaryFieldElement x2 = (BinaryFieldElement) b.x;
        final BinaryFieldElement y2 = (BinaryFieldElement) b.y;

        // Equal x needs special handling because the slope below divides by x1+x2. Equal y means
        // doubling; otherwise b is the negation of this.
        if (this.x.equals(x2)) {

            if (this.y.equals(y2)) {
                // this = b, i.e. this must be doubled
                return (BinaryCurvePoint) twice();
            }

            // this = -b, i.e. result is Infinity
            return (BinaryCurvePoint) curve.infinity();
        }

        // Chord formulas: λ = (y1+y2)/(x1+x2), x3 = λ^2 + λ + x1 + x2 + a, and y3 = λ(x1+x3) + x3
        // + y1.
        BinaryFieldElement gamma = (BinaryFieldElement) (this.y.add(y2)).divide(this.x.add(x2));
        BinaryFieldElement x3 = (BinaryFieldElement) (gamma.square().add(gamma).add(this.x).add(x2).add(curve.coefficientA));
        BinaryFieldElement y3 = (BinaryFieldElement) (gamma.multiply(this.x.add(x3)).add(x3).add(this.y));

        // The sum keeps this point's compression flag, not b's.
        return new BinaryCurvePoint(curve, x3, y3, this.compressed);
    }

    @Override
    public final EcPoint subtract(EcPoint b) {
        checkSameCurve(this, b);
        return subtractPoint((BinaryCurvePoint) b);
    }

    /**
     * Subtracting infinity returns this unchanged; anything else adds the negation.
     */
    public final BinaryCurvePoint subtractPoint(BinaryCurvePoint b) {
        if (b.isInfinity()) {
            return this;
        }

        // Add -b
        return addPoint((BinaryCurvePoint) b.negate());
    }

    @Override
    public final EcPoint twice() {
        if (this.isInfinity()) {
            return this;
        }

        // A point with x = 0 is its own negation, since (0, y) negates to (0, y + 0).
        if (this.x.toBigNumber().bitLength() == 0) {
            // if x==0 then has order 2
            return curve.infinity();
        }

        // Tangent slope λ = x + y/x. x is nonzero here because the zero case returned above.
        BinaryFieldElement gamma = (BinaryFieldElement) x.add(y.divide(x));
        // Tangent formulas: x3 = λ^2 + λ + a and y3 = x^2 + (λ + 1)x3.
        BinaryFieldElement x3 = (BinaryFieldElement) gamma.square().add(gamma).add(curve.coefficientA);
        FieldElement ONE = curve.fromBigInteger(CurveConstants.ONE_BN);
        BinaryFieldElement y3 = (BinaryFieldElement) (x.square().add(x3.multiply(gamma.add(ONE))));

        return new BinaryCurvePoint(curve, x3, y3, this.compressed);
    }

    @Override
    public final EcPoint negate() {
        // In characteristic 2, -y is written as x + y. So P + (-P) has equal x and a different y,
        // which addPoint turns into infinity.
        return new BinaryCurvePoint(curve, x, y.add(x), this.compressed);
    }

    @Override
    final synchronized void lazyInit() {
        // Synchronized, so concurrent callers create precomp only once. Koblitz curves get
        // WindowPrecomp and all other curves get SimplePrecomp.
        if (null == precomp) {
            if (((BinaryCurveDomain) curve).isBinary()) {
                precomp = new WindowPrecomp();
            } else {
                precomp = new SimplePrecomp();
            }
        }
    }
}
