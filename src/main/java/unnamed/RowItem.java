/*
 * Holds the left and right label values of one row, fixed at construction; nothing here checks
 * either for null.
 */
package unnamed;

/**
 * Two labels side by side, each half of the width.
 */
public final class RowItem implements ConfigSource {
    private TextValue leftLabel;
    private TextValue rightLabel;

    public RowItem(TextValue leftLabel, TextValue rightLabel) {
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
    }

    public final TextValue getLeftLabel() {
        return leftLabel;
    }

    public final TextValue getRightLabel() {
        return rightLabel;
    }
}
