package unnamed;

/** An octet string made by a holder. */
public final class ResourceViewImpl extends OctetString {
    public ResourceViewImpl(byte[] octets) {
        super(octets);
    }
}
