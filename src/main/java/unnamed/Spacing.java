/*
 * Holds four immutable pixel distances and applies them as a view's margins by giving the view a
 * new LinearLayout.LayoutParams.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Four distances in pixels: left, top, right, bottom.
 */
public final class Spacing {
    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    public Spacing(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public final int getLeft() {
        return left;
    }

    public final int getTop() {
        return top;
    }

    public final int getRight() {
        return right;
    }

    public final int getBottom() {
        return bottom;
    }

    /**
     * Sets the view's margins on a copy of its layout params, so shared params stay unchanged.
     */
    public static void applyMargins(View view, Spacing margins) {
        ViewGroup.LayoutParams current = view.getLayoutParams();
        // A view without params gets full width and content height. Otherwise only width and
        // height are copied, because the argument's static type selects the plain
        // ViewGroup.LayoutParams constructor; weight and gravity start at their defaults.
        LinearLayout.LayoutParams lp = current == null
                ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(current);
        lp.setMargins(margins.left, margins.top, margins.right, margins.bottom);
        // Setting the params again makes the view request a new layout, so the margins take
        // effect.
        view.setLayoutParams(lp);
    }
}
