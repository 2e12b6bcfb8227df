/*
 * Describes the action screen that collects up to eight data fields. The constructor first fills
 * the eight DataFieldState slots, then registers the field prompts, result and clipboard labels,
 * the action button, the error texts and the result views. Per-field limits live in the
 * DataFieldState objects returned by getDataFields, and isInteractive reads their checked flags,
 * while getBody joins the inherited texts. Slot N-1 of the array lines up with key DataFieldN and
 * its DataFieldNTooShort error by position alone.
 */
package unnamed;

public final class DataFieldsActivation extends ActivationSection {
    public DataFieldsActivation() {
        super("Action", "Action");
        valid = false;
        flashed = false;
        // The array length 8 matches the eight DataFieldN keys and TooShort errors below, and the
        // loop fills every slot, so no slot starts out null.
        dataFields = new DataFieldState[8];

        for (int i = 0; i < 8; i++)
            dataFields[i] = new DataFieldState();

        mode = 2;
        dirty = false;
        options = new ActivationOptions();
        addField("DataField1", "Data Field 1", "Enter the first data field value.");
        addField("DataField2", "Data Field 2", "Enter the second data field value.");
        addField("DataField3", "Data Field 3", "Enter the third data field value.");
        addField("DataField4", "Data Field 4", "Enter the fourth data field value.");
        addField("DataField5", "Data Field 5", "Enter the fifth data field value.");
        addField("DataField6", "Data Field 6", "Enter the sixth data field value.");
        addField("DataField7", "Data Field 7", "Enter the seventh data field value.");
        addField("DataField8", "Data Field 8", "Enter the eighth data field value.");
        addLabel("ResultResponse", "Generated response:");
        addLabel("ResultHostCode", "Server response:");
        addLabel("SerialNumber", "Serial number: ");
        addLabel("ResultRemainingTime", "Remaining time");
        addLabel("ClipboardCopyResponse", "Response copied to clipboard");
        addLabel("ClipboardCopyHostCode", "Server response copied to clipboard");
        addLabel("ClipboardCopySerial", "Serial copied to clipboard");
        addLabel("InternalValidationWaitMessage", "Validating the OTP, please wait...");
        addLabel("BiometricDescriptionMessage", "Please scan your finger to protect your DIGIPASS");
        addButton("Action", "Go Online!");
        // The %_MinLength_% token stays in these texts as written; this class does not replace it.
        addError("DataField1TooShort", "The minimal length for first data field is %_MinLength_%.");
        addError("DataField2TooShort", "The minimal length for second data field is %_MinLength_%.");
        addError("DataField3TooShort", "The minimal length for third data field is %_MinLength_%.");
        addError("DataField4TooShort", "The minimal length for fourth data field is %_MinLength_%.");
        addError("DataField5TooShort", "The minimal length for fifth data field is %_MinLength_%.");
        addError("DataField6TooShort", "The minimal length for sixth data field is %_MinLength_%.");
        addError("DataField7TooShort", "The minimal length for seventh data field is %_MinLength_%.");
        addError("DataField8TooShort", "The minimal length for eighth data field is %_MinLength_%.");
        addError("DataFieldsNotContiguous", "One of the data fields is empty between two non empty data fields.");
        addError("DataFieldsCharactersInvalid", "One of the data fields contains invalid characters.");
        addError("ImageInvalid", "The flashed image is invalid.");
        addError("BiometricAuthenticationFailed", "Authentication Failed.");
        // These view keys reuse the keys of the result and serial number labels registered above.
        addView("ResultResponse");
        addView("ResultHostCode");
        addView("SerialNumber");
    }

    public final String getName() {
        return name;
    }

    public final void setName(String value) {
        name = value;
    }

    public final boolean isValid() {
        return valid;
    }

    public final void setValid(boolean value) {
        valid = value;
    }

    public final boolean isFlashed() {
        return flashed;
    }

    // Always marks as flashed; the argument is ignored
    public final void markFlashed(boolean value) {
        flashed = true;
    }

    public final int getIndex() {
        return index;
    }

    public final void setIndex(int value) {
        index = value;
    }

    /**
     * Returns the array itself, not a copy, so setting limits on its elements changes this
     * activation directly.
     */
    public final DataFieldState[] getDataFields() {
        return dataFields;
    }

    public final boolean isDirty() {
        return dirty;
    }

    public final void setDirty(boolean value) {
        dirty = value;
    }

    public final ActivationOptions getOptions() {
        return options;
    }

    public final int getMode() {
        return mode;
    }

    public final void setMode(int value) {
        mode = value;
    }

    /**
     * Gives all eight fields the same minimum; for example 4 leaves getMinLength() at 4 on each
     * one, and the maximum lengths and checked flags are left as they were.
     */
    public final void setAllMinLengths(int value) {
        for (DataFieldState dataFieldState : dataFields)
            dataFieldState.setMinLength(value);
    }

    /** The crypto application index. */
    public final int getStep() {
        return getIndex();
    }

    /** True when at least one data field is entered (an InputDTF with an input type). */
    public final boolean isInteractive() {
        // Stops at the first checked field; with none marked it returns false after looking at all
        // eight.
        for (DataFieldState dataFieldState : dataFields) {
            if (dataFieldState.isChecked())
                return true;
        }
        return false;
    }

    /** The view's free texts, one per line, or null without any. */
    public final String getBody() {
        // Starting from null rather than an empty buffer is what lets the method return null when
        // there are no texts at all.
        StringBuffer body = null;

        // Texts A and B give "A\nB": the first text starts the buffer and each later one is
        // preceded by a newline, so no newline ends the result.
        for (TextValue text : getTexts()) {
            if (body == null)
                body = new StringBuffer(text.getText());
            else
                body.append('\n').append(text.getText());
        }

        return body == null ? null : body.toString();
    }

    private String name;
    private int index;
    private boolean valid;
    private boolean flashed;
    private DataFieldState[] dataFields;
    private int mode;
    private boolean dirty;
    private ActivationOptions options;
}
