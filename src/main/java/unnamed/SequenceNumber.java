/*
 * Wraps one int, fixed at construction and read back unchanged.
 */
package unnamed;

/**
 * The instance index a deactivation message names.
 */
public final class SequenceNumber {
    private final int value;

    public SequenceNumber(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
