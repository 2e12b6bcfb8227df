/*
 * Pairs a row label with an int action value, both set at construction and exposed read-only
 * through getters.
 */
package unnamed;

/**
 * One row of a popup list: its label and the action value sent to handleAction.
 */
public final class PopupItem {
    private String label;
    private int value;

    public PopupItem(String label, int value) {
        this.label = label;
        this.value = value;
    }

    public final String getLabel() {
        return label;
    }

    public final int getValue() {
        return value;
    }
}
