package unnamed;

/** An octet string; its name is the octets in hex. */
public class OctetString extends Asn1Primitive {
    private final byte[] octets;

    public OctetString(byte[] octets) {
        this.octets = octets.clone();
    }

    public final byte[] getOctets() {
        return octets.clone();
    }

    public final String getName() {
        return ActivationUtils.bytesToHex(octets);
    }
}
