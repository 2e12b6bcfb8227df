/*
 * Holds the mutable settings of one text style, which default to size 16 and alignment 4, and can
 * copy them from another style through inheritFrom. The colour object is set once in the
 * constructor and afterwards only changed in place. Anyone holding the result of getColor
 * therefore sees later changes.
 */
package unnamed;

/**
 * A text style: font family, size in dp, bold, italic, underline, alignment (4 left, 1 centre,
 * 8 right) and colour. A style that names a TextLayouts class copies that layout with inheritFrom.
 */
public final class TextStyle {
    private String font;
    private int size = 16;
    private boolean bold;
    private boolean italic;
    private boolean underline;
    private int align = 4;
    private RgbColor color;

    /**
     * The no-argument style owns a fresh RgbColor, so it does not share its colour with another
     * style.
     */
    public TextStyle() {
        this(new RgbColor());
    }

    public TextStyle(RgbColor color) {
        this.color = color;
    }

    public final void setFont(String value) {
        font = value;
    }

    public final String getFontFamily() {
        return font;
    }

    public final void setSize(int value) {
        size = value;
    }

    public final int getTextSize() {
        return size;
    }

    public final void setBold(boolean value) {
        bold = value;
    }

    public final boolean isBold() {
        return bold;
    }

    public final void setItalic(boolean value) {
        italic = value;
    }

    public final boolean isItalic() {
        return italic;
    }

    public final void setUnderline(boolean value) {
        underline = value;
    }

    public final boolean isUnderlined() {
        return underline;
    }

    public final void setAlign(int value) {
        align = value;
    }

    public final int getAlignment() {
        return align;
    }

    /** The live colour; the parser writes the class colour into it. */
    public final RgbColor getColor() {
        return color;
    }

    /** Takes every setting of the given layout, the colour components included. */
    public final void inheritFrom(TextStyle layout) {
        font = layout.font;
        size = layout.size;
        bold = layout.bold;
        italic = layout.italic;
        underline = layout.underline;
        align = layout.align;
        // The colour is copied one component at a time into this style's own RgbColor instead of
        // sharing the layout's object, so later edits to either colour stay separate.
        color.setRed(layout.color.getRed());
        color.setGreen(layout.color.getGreen());
        color.setBlue(layout.color.getBlue());
    }
}
