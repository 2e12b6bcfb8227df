package unnamed;

import android.content.Context;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * This focus listener keeps passwords masked & shows or hides the keyboard.
 */
final class PasswordFocusListener implements View.OnFocusChangeListener {

    /** the android context */
    private Context context;

    /** The control with the password */
    private EditText editText;

    /** This editText is a password. */
    private boolean isPassword;

    /**
     * Constructor.
     * 
     * @param ctx android context
     * @param editText The control with the password
     * @param isPassword This editText is a password.
     */
    PasswordFocusListener(Context ctx, EditText editText, boolean isPassword) {
        super();
        this.context = ctx;
        this.editText = editText;
        this.isPassword = isPassword;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnFocusChangeListener#onFocusChange(android.view.View, boolean)
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (hasFocus) {
            // show the keyboard
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
            // Single line while focused, so the field does not grow while typing.
            editText.setSingleLine(true);
        } else {
        // hide the keyboard
            imm.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            // An empty field returns to multi-line when focus leaves. A filled field stays
            // single-line.
            if (editText.getText().length() == 0) {
                editText.setSingleLine(false);
            }
        }
        // mask the password again.
        if (isPassword) {
            // Masking is reapplied on every focus change, both gained and lost.
            editText.setTransformationMethod(new PasswordTransformationMethod());
        }
    }
}
