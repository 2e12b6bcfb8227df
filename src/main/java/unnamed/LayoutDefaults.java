/*
 * Collects the layout params and Spacing values shared by the screen builders. Paddings come in
 * one set per screen density, and their values grow with density, so a builder picks the constant
 * that matches the device. Every constant is a single shared object, so changing one at runtime
 * changes it for every screen that uses it.
 */
package unnamed;

import android.widget.LinearLayout;

/**
 * Layout params, margins and the paddings by screen density (pixels) used to build the screens.
 */
public interface LayoutDefaults {
    /** Bottom-row buttons share the row equally. */
    LinearLayout.LayoutParams BUTTON_LAYOUT_PARAMS = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
    /**
     * Fills the parent in both directions.
     */
    LinearLayout.LayoutParams FILL_BOTH = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

    Spacing LAYOUT_MARGIN = new Spacing(10, 10, 10, 10);
    Spacing CELL_MARGIN = new Spacing(10, 5, 10, 5);

    /**
     * Label padding grows with density: MDPI's 6 and 3 are 1.5 times LDPI's 4 and 2, and XXXHDPI's
     * 24 and 12 are four times MDPI's.
     */
    Spacing LABEL_PADDING_LDPI = new Spacing(4, 2, 4, 2);
    Spacing LABEL_PADDING_MDPI = new Spacing(6, 3, 6, 3);
    Spacing LABEL_PADDING_TVDPI = new Spacing(8, 4, 8, 4);
    Spacing LABEL_PADDING_HDPI = new Spacing(9, 5, 9, 5);
    Spacing LABEL_PADDING_XHDPI = new Spacing(12, 6, 12, 6);
    Spacing LABEL_PADDING_XXHDPI = new Spacing(18, 9, 18, 9);
    Spacing LABEL_PADDING_XXXHDPI = new Spacing(24, 12, 24, 12);

    /**
     * Graphic and button paddings hold equal values at each density, and neither set has a TVDPI
     * entry of its own.
     */
    Spacing GRAPHIC_PADDING_LDPI = new Spacing(3, 3, 3, 3);
    Spacing GRAPHIC_PADDING_MDPI = new Spacing(4, 4, 4, 4);
    Spacing GRAPHIC_PADDING_HDPI = new Spacing(6, 6, 6, 6);
    Spacing GRAPHIC_PADDING_XHDPI = new Spacing(8, 8, 8, 8);
    Spacing GRAPHIC_PADDING_XXHDPI = new Spacing(12, 12, 12, 12);
    Spacing GRAPHIC_PADDING_XXXHDPI = new Spacing(16, 16, 16, 16);
    Spacing GRAPHIC_BUTTON_PADDING_TVDPI = new Spacing(5, 5, 5, 5);

    Spacing BUTTON_PADDING_LDPI = new Spacing(3, 3, 3, 3);
    Spacing BUTTON_PADDING_MDPI = new Spacing(4, 4, 4, 4);
    Spacing BUTTON_PADDING_HDPI = new Spacing(6, 6, 6, 6);
    Spacing BUTTON_PADDING_XHDPI = new Spacing(8, 8, 8, 8);
    Spacing BUTTON_PADDING_XXHDPI = new Spacing(12, 12, 12, 12);
    Spacing BUTTON_PADDING_XXXHDPI = new Spacing(16, 16, 16, 16);

    Spacing COMPACT_SPACING_LDPI = new Spacing(2, 1, 2, 1);
    Spacing COMPACT_SPACING_MDPI = new Spacing(3, 2, 3, 2);
    Spacing COMPACT_SPACING_TVDPI = new Spacing(4, 2, 4, 2);
    Spacing COMPACT_SPACING_HDPI = new Spacing(4, 3, 4, 3);
    Spacing COMPACT_SPACING_XHDPI = new Spacing(6, 4, 6, 4);
    Spacing COMPACT_SPACING_XXHDPI = new Spacing(9, 6, 9, 6);
    Spacing COMPACT_SPACING_XXXHDPI = new Spacing(12, 8, 12, 8);

    Spacing DEFAULT_SPACING_LDPI = new Spacing(4, 3, 4, 3);
    Spacing DEFAULT_SPACING_MDPI = new Spacing(6, 4, 6, 4);
    Spacing DEFAULT_SPACING_TVDPI = new Spacing(8, 5, 8, 5);
    Spacing DEFAULT_SPACING_HDPI = new Spacing(9, 6, 9, 6);
    Spacing DEFAULT_SPACING_XHDPI = new Spacing(12, 8, 12, 8);
    Spacing DEFAULT_SPACING_XXHDPI = new Spacing(18, 12, 18, 12);
    Spacing DEFAULT_SPACING_XXXHDPI = new Spacing(24, 16, 24, 16);
}
