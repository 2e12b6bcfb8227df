package unnamed;

/** An octet string made by a holder. */
public final class ResourceViewImpl extends ResourceKey {
    public ResourceViewImpl(byte[] octets) {
        super(octets);
    }
}
