/*
 * Mutable label and icon name plus a TextStyle that is created with the item and changed in place,
 * since the field is final and has no setter. getDescription, getGraphicUri and getStyle are
 * aliases of getValue, getIcon and getColor, so a setter change shows under both names.
 */
package unnamed;

/**
 * The menu entry of a page: its label (value), icon and style.
 */
public final class ActionItem {
    private String value;
    private String icon;
    private final TextStyle color = new TextStyle();

    public ActionItem(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    public final String getIcon() {
        return icon;
    }

    public final void setIcon(String value) {
        icon = value;
    }

    public final TextStyle getColor() {
        return color;
    }

    public final String getDescription() {
        return getValue();
    }

    public final String getGraphicUri() {
        return getIcon();
    }

    public final TextStyle getStyle() {
        return getColor();
    }
}
