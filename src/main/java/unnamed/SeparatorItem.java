/*
 * Holds only the accent colour value a separator is drawn with, fixed at construction.
 */
package unnamed;

/**
 * A horizontal line in the accent colour, with the accent's shade as alpha.
 */
public final class SeparatorItem implements ConfigSource {
    private AccentColor accent;

    public SeparatorItem(AccentColor accent) {
        this.accent = accent;
    }

    public final AccentColor getAccent() {
        return accent;
    }
}
