/*
 * Holds elliptic-curve domain parameters and converts them to and from an encoded sequence: curve,
 * base point g, order n, an optional cofactor h, an optional seed and a field identifier. The
 * sequence constructor reads version, field id, curve, point and order at fixed positions, and
 * reads h only when the sequence has six elements. toASN1Primitive writes the same layout back, so
 * parsed objects round-trip.
 */
package unnamed;

public final class CurveParameters
        extends AbstractHolder implements ParameterProvider {
    private static final BigNumber ONE = BigNumber.valueOf(1);

    private CurveDomain curve;
    private EcPoint g;
    private BigNumber n;
    private BigNumber h;

    private byte[] seed;
    private FieldIdentifier fieldId;

    public CurveParameters(EncodedSequence seq) {
        // Element 0 must be an integer equal to 1; any other type or value is rejected before the
        // other elements are read.
        if (!(seq.get(0) instanceof EncodedInteger) || !((EncodedInteger) seq.get(0)).getValue().equals(ONE)) {
            throw new IllegalArgumentException("bad version in X9ECParameters");
        }

        this.fieldId = new FieldIdentifier((EncodedSequence) seq.get(1));
        // The curve element is decoded against the field identifier, and it also yields the
        // optional seed read below.
        CurveSequence curveSet = new CurveSequence(fieldId, (EncodedSequence) seq.get(2));

        this.curve = curveSet.getCurve();
        this.g = new EcPointHolder(curve, (OctetString) seq.get(3)).getDelegate();
        this.n = ((EncodedInteger) seq.get(4)).getValue();
        this.seed = curveSet.getSeed();

        // With any size other than six, h stays null and getH reports 1.
        if (seq.size() == 6) {
            this.h = ((EncodedInteger) seq.get(5)).getValue();
        }
    }

    public CurveParameters(CurveDomain curve, EcPoint g, BigNumber n, BigNumber h) {
        // Delegates with no seed.
        this(curve, g, n, h, null);
    }

    /**
     * fieldId comes from p for a PrimeCurveDomain, or from m and k1..k3 for a BinaryCurveDomain.
     * Other curve types leave it null.
     */
    public CurveParameters(CurveDomain curve, EcPoint g, BigNumber n, BigNumber h, byte[] seed) {
        this.curve = curve;
        this.g = g;
        this.n = n;
        this.h = h;
        this.seed = seed;
        if (curve instanceof PrimeCurveDomain) {
            this.fieldId = new FieldIdentifier(((PrimeCurveDomain) curve).getP());
        } else if (curve instanceof BinaryCurveDomain) {
            BinaryCurveDomain cdi = (BinaryCurveDomain) curve;
            this.fieldId = new FieldIdentifier(
                    cdi.getM(),
                    cdi.getK1(),
                    cdi.getK2(),
                    cdi.getK3()
            );
        }
    }

    public final CurveDomain getCurve() {
        return curve;
    }

    public final EcPoint getG() {
        return g;
    }

    public final BigNumber getN() {
        return n;
    }

    public final BigNumber getH() {
        // A missing cofactor is reported as 1 but stays null internally, so toASN1Primitive still
        // leaves it out.
        return h == null ? ONE : h;
    }

    public final byte[] getSeed() {
        return seed;
    }

    @Override
    public final EncodedObject toASN1Primitive() {
        EncodedVector v = new EncodedVector();

        // The version is always written as 1, which is the only value the parsing constructor
        // accepts.
        v.add(new EncodedInteger(1));
        v.add(fieldId);
        v.add(new CurveSequence(curve, seed));
        v.add(new EcPointHolder(g));
        v.add(new EncodedInteger(n));

        // Writing h only when it was given lets a five-element input encode back to five elements.
        if (h != null) {
            v.add(new EncodedInteger(h));
        }

        return new EncodedSequence(v);
    }
}
