/*
 * An octet-string subtype that adds nothing and passes its bytes to OctetString unchanged.
 */
package unnamed;

/** An octet string made by a holder. */
public final class DerOctetString extends OctetString {
    public DerOctetString(byte[] octets) {
        super(octets);
    }
}
