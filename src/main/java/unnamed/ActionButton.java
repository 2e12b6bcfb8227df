/*
 * Button subclass that keeps an int action code, which a click handler reads with getAction. The
 * public constructor styles it in one pass. It first applies the text and TextStyle through
 * ViewFactory, then adds an icon from the caller or decoded from the assets. It then sets a
 * background from the caller or a rounded GradientDrawable, and finally applies margins from
 * buttonPadding. An image that fails to load is only logged, leaving the button without an icon.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.widget.Button;

import java.io.IOException;
import java.io.InputStream;

/**
 * A button that carries the action code the flow manager's click handler navigates with.
 */
public class ActionButton extends Button {
    private final int action;

    /**
     * For subclasses that style themselves; it sets only the action.
     */
    protected ActionButton(Context ctx, int action) {
        super(ctx);
        this.action = action;
    }

    /**
     * A styled button with an optional icon (images/graphicUri) left of its text.
     *
     * @param icon the icon, or null to load graphicUri
     * @param background the background, or null for a rounded fill in the accent colour with a
     *        border in borderColor
     */
    public ActionButton(Context ctx, int action, String text, String graphicUri, TextStyle style,
            Spacing labelPadding, Spacing graphicPadding, Spacing buttonPadding, AssetManager assets,
            Drawable icon, Drawable background, AccentColor accent, RgbColor borderColor, DisplayMetrics metrics) {
        this(ctx, action);
        setText(text);
        ViewFactory.applyTextStyle(this, style, labelPadding);
        if (icon == null && graphicUri != null) {
            try {
                InputStream in = assets.open("images/" + graphicUri);
                try {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // decodeStream returns null for data it cannot decode; the button then has no
                    // icon, as when the asset is missing.
                    if (bitmap != null) {
                        // Declaring the bitmap as medium density (160 dpi) and targeting the
                        // display's metrics scales it like an mdpi resource: a 48 px image shows
                        // at 96 px on a 320 dpi screen.
                        bitmap.setDensity(DisplayMetrics.DENSITY_MEDIUM);
                        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                        drawable.setTargetDensity(metrics);
                        icon = drawable;
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                Logger.log("Button image not found: " + graphicUri, e);
            }
        }
        if (icon != null) {
            setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            // The right value of graphicPadding is the gap between the icon and the text.
            setCompoundDrawablePadding(graphicPadding.getRight());
        }
        if (background == null) {
            GradientDrawable shape = new GradientDrawable();
            // buttonPadding serves twice: its left value is the corner radius here, and the whole
            // of it becomes the margins below.
            shape.setCornerRadius(buttonPadding.getLeft());
            // The accent's shade is the fill's alpha, so shade 128 gives a fill about half
            // transparent.
            shape.setColor(Color.argb(accent.getShade(), accent.getRed(), accent.getGreen(), accent.getBlue()));
            shape.setStroke(1, Color.rgb(borderColor.getRed(), borderColor.getGreen(), borderColor.getBlue()));
            background = shape;
        }
        setBackgroundDrawable(background);
        Spacing.applyMargins(this, buttonPadding);
    }

    public final int getAction() {
        return action;
    }
}
