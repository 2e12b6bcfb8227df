/*
 * Wraps a curve point so it can sit in an ASN.1 structure as the octet string of its encoding. The
 * point is given directly or decoded from an octet string through the curve's hex opener.
 * createView turns it back into a DerOctetString via getEncoded.
 */
package unnamed;

/**
 * Holder wrapping a curve point.
 */
public final class EcPointHolder extends AbstractHolder {

    /**
     * EcPointHolder constructor.
     *
     * @param point the wrapped point.
     */
    public EcPointHolder(final EcPoint point) {
        // The point is stored as given; if it is null, createView throws NullPointerException.
        delegate = point;
    }

    /**
     * EcPointHolder constructor.
     *
     * @param curve    the curve the point lies on.
     * @param encoding the point's encoding.
     */
    public EcPointHolder(final CurveDomain curve, final OctetString encoding) {
        // Only the encoding's hex is used, and encoding must not be null; whatever open returns
        // becomes the delegate.
        delegate = curve.open(encoding.getHex());
    }

    /**
     * Point getter.
     *
     * @return the wrapped point.
     */
    public EcPoint getDelegate() {
        // Returns the wrapped object itself, so changes to its mutable fields, such as compressed
        // and precomp, are seen by every holder.
        return this.delegate;
    }

    /**
     * Creates an octet string of the point's encoding.
     */
    @Override
    public final Asn1Primitive createView() {
        // Builds a new wrapper on each call rather than caching one.
        return new DerOctetString(delegate.getEncoded());
    }

    /** The wrapped point. */
    EcPoint delegate;

}
