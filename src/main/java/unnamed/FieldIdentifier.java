/*
 * Builds a curve's field identifier sequence in one of three ways: from a prime, from the four
 * binary-field integers, or by copying the items of an existing sequence. isPrime tells the two
 * shapes apart by item count, and value reads one item back as an int.
 */
package unnamed;

/**
 * The field of a curve, as a sequence: (p) for a prime field, (m, k1, k2, k3) for a binary field.
 */
public final class FieldIdentifier extends EncodedSequence {
    public FieldIdentifier(BigNumber p) {
        super(vector(new EncodedInteger(p)));
    }

    public FieldIdentifier(int m, int k1, int k2, int k3) {
        super(vector(new EncodedInteger(m), new EncodedInteger(k1), new EncodedInteger(k2), new EncodedInteger(k3)));
    }

    public FieldIdentifier(EncodedSequence seq) {
        super(vector(items(seq)));
    }

    private static EncodedObject[] items(EncodedSequence seq) {
        EncodedObject[] out = new EncodedObject[seq.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = seq.get(i);
        }
        return out;
    }

    static EncodedVector vector(EncodedObject... items) {
        EncodedVector v = new EncodedVector();
        for (EncodedObject o : items) {
            v.add(o);
        }
        return v;
    }

    boolean isPrime() {
        return size() == 1;
    }

    int value(int index) {
        // The item at index must be an EncodedInteger, or the cast throws.
        return ((EncodedInteger) get(index)).getValue().intValue();
    }
}
