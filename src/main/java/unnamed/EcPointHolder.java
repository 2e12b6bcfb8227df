package unnamed;

/**
 * Holder wrapping a resource handle.
 */
public final class EcPointHolder extends AbstractHolder {

    /**
     * EcPointHolder constructor.
     *
     * @param handle the wrapped handle.
     */
    public EcPointHolder(final EcPoint handle) {
        // The handle is stored as given; if it is null, createView throws NullPointerException.
        delegate = handle;
    }

    /**
     * EcPointHolder constructor.
     *
     * @param store the store to open the handle from.
     * @param key   key selecting the handle to open.
     */
    public EcPointHolder(final CurveDomain store, final OctetString key) {
        // Only the key's name is used, and key must not be null; whatever open returns becomes the
        // delegate.
        delegate = store.open(key.getHex());
    }

    /**
     * Handle getter.
     *
     * @return the wrapped handle.
     */
    public EcPoint getDelegate() {
        return this.delegate;
    }

    /**
     * Creates a new view over the delegate's view.
     */
    @Override
    public final Asn1Primitive createView() {
        // Builds a new wrapper on each call rather than caching one.
        return new DerOctetString(delegate.getEncoded());
    }

    /** The wrapped handle. */
    EcPoint delegate;

}
