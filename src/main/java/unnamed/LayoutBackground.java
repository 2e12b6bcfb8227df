/*
 * Draws a screen background: the image fills the drawable's bounds, then a translucent white panel
 * is painted under each registered view. registerViews fills one static list shared by all
 * instances, so it must be called for each screen before that screen's background draws.
 * Registered views outside this layout are skipped.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen background: the image stretched over the layout, and a white panel of the given alpha
 * behind each view registered for the current screen.
 */
public final class LayoutBackground extends Drawable {
    private static List panelViews = new ArrayList();

    private final View layout;
    private final BitmapDrawable image;
    private final Paint panelPaint = new Paint();

    /**
     * @param image the background image, or null for none
     * @param alpha alpha of the panels, 0-255
     */
    public LayoutBackground(View layout, BitmapDrawable image, int alpha) {
        this.layout = layout;
        this.image = image;
        panelPaint.setColor(Color.WHITE);
        // The paint's alpha affects only the panels, not the image, and an alpha of 0 turns panel
        // drawing off in draw.
        panelPaint.setAlpha(alpha);
    }

    /** Sets the views that get a panel (a copy, since the caller clears its list per screen). */
    public static void registerViews(ArrayList views) {
        panelViews = new ArrayList(views);
    }

    @Override
    public final void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (image != null) {
            image.setBounds(bounds);
            image.draw(canvas);
        }
        // Panels need a ViewGroup so that child rectangles can be converted into the layout's
        // coordinates.
        if (layout instanceof ViewGroup && panelPaint.getAlpha() > 0) {
            Rect r = new Rect();
            for (int i = 0; i < panelViews.size(); i++) {
                View v = (View) panelViews.get(i);
                if (isInside(v)) {
                    v.getDrawingRect(r);
                    ((ViewGroup) layout).offsetDescendantRectToMyCoords(v, r);
                    canvas.drawRect(r, panelPaint);
                }
            }
        }
    }

    private boolean isInside(View v) {
        // Walks up the parents until one is not a View; only descendants match, never the layout
        // itself.
        for (Object p = v.getParent(); p instanceof View; p = ((View) p).getParent()) {
            if (p == layout) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void setAlpha(int alpha) {
        // Changes only the panels, since the image is drawn with its own settings.
        panelPaint.setAlpha(alpha);
    }

    @Override
    public final void setColorFilter(ColorFilter cf) {
        panelPaint.setColorFilter(cf);
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
