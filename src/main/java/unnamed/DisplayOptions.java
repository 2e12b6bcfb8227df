/*
 * Plain holder of display settings with no logic between its fields. Compact, animated and count
 * start at the Java defaults false, false and 0, while level starts at 2.
 */
package unnamed;

public final class DisplayOptions {
    public final boolean isCompact() {
        return compact;
    }

    public final void setCompact(boolean value) {
        compact = value;
    }

    public final boolean isAnimated() {
        return animated;
    }

    public final void setAnimated(boolean value) {
        animated = value;
    }

    public final int getCount() {
        return count;
    }

    public final void setCount(int value) {
        count = value;
    }

    public final int getLevel() {
        return level;
    }

    public final void setLevel(int value) {
        level = value;
    }

    private boolean compact;
    private boolean animated;
    private int count;
    private int level = 2;
}
