/*
 * Holds the two texts and two view codes of a title-and-value row. The constructor sets them once
 * and getters read them.
 */
package unnamed;

/**
 * A title above its value, then a thin separator.
 */
public final class DualLabel implements ConfigSource {
    private TextValue title;
    private TextValue value;
    private int titleId;
    private int valueId;

    /**
     * @param titleId view code of the title (ViewIdMapper.setViewId)
     * @param valueId command code of the value (ViewIdMapper.setCommandId)
     */
    public DualLabel(TextValue title, TextValue value, int titleId, int valueId) {
        this.title = title;
        this.value = value;
        this.titleId = titleId;
        this.valueId = valueId;
    }

    public final TextValue getTitle() {
        return title;
    }

    public final TextValue getValue() {
        return value;
    }

    public final int getTitleId() {
        return titleId;
    }

    public final int getValueId() {
        return valueId;
    }
}
