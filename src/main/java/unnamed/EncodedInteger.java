/*
 * Holds a BigNumber as an ASN.1 integer; the int constructor converts through BigNumber.valueOf.
 */
package unnamed;

public final class EncodedInteger extends EncodedObject {
    private final BigNumber value;

    public EncodedInteger(int value) {
        this(BigNumber.valueOf(value));
    }

    public EncodedInteger(BigNumber value) {
        this.value = value;
    }

    public BigNumber getValue() {
        return value;
    }
}
