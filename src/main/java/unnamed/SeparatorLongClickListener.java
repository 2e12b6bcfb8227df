/*
 * Consumes a long press on a separator and passes navigation 20 to the flow manager singleton.
 */
package unnamed;

import android.view.View;

final class SeparatorLongClickListener implements View.OnLongClickListener {
    @Override
    public boolean onLongClick(View v) {
        AbstractFlowManager.getInstance().handleNavigation(20);
        return true;
    }
}
