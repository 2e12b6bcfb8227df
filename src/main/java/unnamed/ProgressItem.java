/*
 * Holds the settings of a countdown item: its length in seconds, bar colour, label text and the
 * label's view code. All are fixed at construction and read through getters.
 */
package unnamed;

/**
 * A countdown bar of the given length; when it runs out the activity navigates with 29.
 */
public final class ProgressItem implements ConfigSource {
    /**
     * Nothing bounds the count; zero or negative values are stored as given.
     */
    private int seconds;
    private RgbColor color;
    private TextValue label;
    private int labelId;

    /**
     * @param labelId view code of the label (ViewIdMapper.setViewId)
     */
    public ProgressItem(int seconds, RgbColor color, TextValue label, int labelId) {
        this.seconds = seconds;
        this.color = color;
        this.label = label;
        this.labelId = labelId;
    }

    public final int getSeconds() {
        return seconds;
    }

    public final RgbColor getColor() {
        return color;
    }

    public final TextValue getLabel() {
        return label;
    }

    public final int getLabelId() {
        return labelId;
    }
}
