/*
 * EditText that reports user activity to the flow manager on every text change, before the normal
 * change handling runs.
 */
package unnamed;

import android.content.Context;
import android.widget.EditText;

final class TrackedEditText extends EditText {

    TrackedEditText(Context ctx) {
        super(ctx);
    }

    @Override
    protected final void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        AbstractFlowManager.recordUserActivity();
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
    }
}
