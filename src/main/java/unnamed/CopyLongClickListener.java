/*
 * Handles a long press on a label by copying the label's current text to the clipboard of the
 * current activity, then showing a toast with the item's copy message. The LabelItem is fixed at
 * construction, and its text is read at press time.
 */
package unnamed;

import android.content.Context;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;

final class CopyLongClickListener implements View.OnLongClickListener {
    private LabelItem labelItem;

    CopyLongClickListener(LabelItem li) {
        super();
        this.labelItem = li;
    }

    @Override
    public final boolean onLongClick(View v) {
        ClipboardManager clipboard = (ClipboardManager) DPMobileApplication.getCurrentActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(labelItem.getLabel().getText());
        Toast toast = Toast.makeText(DPMobileApplication.getCurrentActivity(), labelItem.getCopyMessage(), 3);
        // The toast sits at the top centre, pushed down by the density-dependent pixel offset from
        // getScreenScale.
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, ViewFactory.getScreenScale());
        toast.show();
        return true;
    }
}
