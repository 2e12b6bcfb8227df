/*
 * Describes one text input of a screen: its id, its label, the preset text and hint, and its input
 * options. The options are numeric entry, a maximum length, password masking, a disabled state and
 * a token-value flag. Only id and label come from the constructor; everything else starts unset
 * (false, null, or -1 for the length) until a setter is called before the screen is built.
 */
package unnamed;

/**
 * A text input: label (text, style, hint) above the field. Its text is read back with
 * getInputValue(id).
 */
public final class FieldItem implements ConfigSource {
    private int id;
    private TextValue label;
    private String text;
    private String hint;
    private boolean numeric;
    /**
     * -1 is the no-limit default that getMaxLength reports; any other value is stored and returned
     * exactly as set, with no range check.
     */
    private int maxLength = -1;
    private boolean password;
    private boolean disabled;
    private boolean tokenValueField;

    public FieldItem(int id, TextValue label) {
        this.id = id;
        this.label = label;
    }

    public final int getId() {
        return id;
    }

    public final TextValue getLabel() {
        return label;
    }

    public final String getText() {
        return text;
    }

    public final void setText(String value) {
        text = value;
    }

    public final String getHint() {
        return hint;
    }

    public final void setHint(String value) {
        hint = value;
    }

    public final boolean isNumeric() {
        return numeric;
    }

    public final void setNumeric(boolean value) {
        numeric = value;
    }

    /** @return the maximum length, -1 for none */
    public final int getMaxLength() {
        return maxLength;
    }

    public final void setMaxLength(int value) {
        maxLength = value;
    }

    public final boolean isPassword() {
        return password;
    }

    public final void setPassword(boolean value) {
        password = value;
    }

    public final boolean isDisabled() {
        return disabled;
    }

    public final void setDisabled(boolean value) {
        disabled = value;
    }

    public final boolean isTokenValueField() {
        return tokenValueField;
    }

    public final void setTokenValueField(boolean value) {
        tokenValueField = value;
    }
}
