/*
 * Wraps an octet array and clones it both on the way in and on the way out, so callers holding
 * either array cannot change the stored bytes.
 */
package unnamed;

/** An octet string; getHex gives the octets in hex. */
public class OctetString extends Asn1Primitive {
    private final byte[] octets;

    public OctetString(byte[] octets) {
        this.octets = octets.clone();
    }

    public final byte[] getOctets() {
        return octets.clone();
    }

    public final String getHex() {
        return ActivationUtils.bytesToHex(octets);
    }
}
