/*
 * An immutable pair of a field's 1-based index and its value, both set once in the constructor and
 * only read afterwards.
 */
package unnamed;

/**
 * One field of a pending transaction: its 1-based index among the token's data fields and its value.
 */
public final class TransactionField {
    private final int index;
    private final String value;

    public TransactionField(int index, String value) {
        this.index = index;
        this.value = value;
    }

    public int getIndex() {
        return index;
    }

    public String getValue() {
        return value;
    }
}
