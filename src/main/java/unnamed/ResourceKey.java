package unnamed;

/** An octet string; its name is the octets in hex. */
public class ResourceKey extends ResourceView {
    private final byte[] octets;

    public ResourceKey(byte[] octets) {
        this.octets = octets.clone();
    }

    public final byte[] getOctets() {
        return octets.clone();
    }

    public final String getName() {
        return ActivationUtils.bytesToHex(octets);
    }
}
