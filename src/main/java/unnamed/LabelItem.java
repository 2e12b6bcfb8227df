/*
 * Describes a screen label by its id and text, with an optional copy message. A label is copyable
 * exactly when a copy message is set, so setCopyMessage(null) makes it plain again.
 */
package unnamed;

/**
 * A label; a copyable one copies its text on long-click and toasts the copy message.
 */
public final class LabelItem implements ConfigSource {
    private int id;
    private TextValue label;
    private String copyMessage;

    /**
     * @param id title-field code (ViewIdMapper.setTitleFieldId)
     */
    public LabelItem(int id, TextValue label) {
        this.id = id;
        this.label = label;
    }

    public final int getId() {
        return id;
    }

    public final TextValue getLabel() {
        return label;
    }

    public final boolean isCopyable() {
        return copyMessage != null;
    }

    public final String getCopyMessage() {
        return copyMessage;
    }

    /** Makes the label copyable; message is the toast shown after copying. */
    public final void setCopyMessage(String message) {
        copyMessage = message;
    }
}
