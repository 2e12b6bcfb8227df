/*
 * Pairs a changeable text with a TextStyle made together with the object; getColor returns that
 * same style every time, so changes to it persist.
 */
package unnamed;

/**
 * One configured text with its style. getText and getValue give the same string.
 */
public final class TextValue {
    private String text;
    private final TextStyle color = new TextStyle();

    public TextValue(String text) {
        this.text = text;
    }

    public final String getText() {
        return text;
    }

    public final String getValue() {
        return text;
    }

    public final void setText(String value) {
        text = value;
    }

    public final TextStyle getColor() {
        return color;
    }
}
