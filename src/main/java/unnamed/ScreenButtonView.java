/*
 * Passes the context and the command id straight to ActionButton and adds no behaviour.
 */
package unnamed;

import android.content.Context;

/**
 * A plain button of a screen's bottom row; its id is the command it navigates with.
 */
public final class ScreenButtonView extends ActionButton {
    public ScreenButtonView(Context ctx, int id) {
        super(ctx, id);
    }
}
