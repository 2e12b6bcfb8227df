/*
 * Describes the secure transaction screen: the warning, delete confirmation and result labels, yes
 * and no buttons, four colors, one result view and the transaction and deactivation errors. It
 * also holds the message, header, footer, layout, confirmation, lock and timeout values that
 * callers fill in, and no method works out one from another. Header, footer and message start
 * null, layout at 2 and timeout at 60.
 */
package unnamed;

public final class SecureTransaction extends ActivationSection {
    public SecureTransaction() {
        super("Secure Transaction", "Secure Transaction");
        confirmed = false;
        layout = 2;
        locked = false;
        timeout = 60;
        header = null;
        footer = null;
        addLabel("WarningMessage", "Please read carefully the transaction before validating");
        // The %_InstanceName_% token stays in the text as written; nothing in this class replaces
        // it.
        addLabel("DeleteInstanceConfirmationMessage", "You are about to definitely destroy your DIGIPASS \u2018%_InstanceName_%\u2019. Do you confirm?");
        addLabel("PressOkMessage", "Press Ok to confirm");
        addLabel("ClipboardCopyResponse", "Response copied to clipboard");
        addLabel("ResultRemainingTime", "Remaining time");
        addLabel("BiometricDescriptionMessage", "Please scan your finger to protect your DIGIPASS");
        addButton("Yes", "Yes");
        addButton("No", "No");
        // The colors are read from ColorConstants when each instance is built.
        addColor("Title", ColorConstants.primaryColor);
        addColor("Keys", ColorConstants.secondaryColor);
        addColor("Values", ColorConstants.blackColor);
        addColor("FreeText", ColorConstants.accentColor);
        addView("ResultResponse");
        addError("TransactionMessageImageNotValid", "This image is not a relevant transaction message image.");
        addError("TransactionMessageLicenseIncorrect", "This transaction is not dedicated to your DIGIPASS.");
        // This text is the same as the one under DeactivateMessageNotValid below; only the keys
        // differ.
        addError("TransactionMessageSignatureNotValid", "The message you are scanning has been altered.");
        addError("TransactionMessageNotValid", "The message you are scanning is not valid.");
        addError("TransactionMessageCryptoApplicationIndexIncorrect", "The message you are scanning uses an incorrect crypto application.");
        addError("DeactivateMessageLicenseIncorrect", "The DIGIPASS instance to deactivate is not in this DIGIPASS.");
        addError("DeactivateMessageSignatureNotValid", "The deactivation message signature has been altered.");
        addError("DeactivateMessageInstanceIncorrect", "The DIGIPASS instance you want to delete is not on this device.");
        addError("DeactivateMessageNotValid", "The message you are scanning has been altered.");
        addError("BiometricAuthenticationFailed", "Authentication Failed.");
    }

    public final String getHeader() {
        return header;
    }

    public final void setHeader(String value) {
        header = value;
    }

    public final String getFooter() {
        return footer;
    }

    public final void setFooter(String value) {
        footer = value;
    }

    public final boolean isConfirmed() {
        return confirmed;
    }

    public final void setConfirmed(boolean value) {
        confirmed = value;
    }

    public final int getLayout() {
        return layout;
    }

    public final void setLayout(int value) {
        layout = value;
    }

    public final boolean isLocked() {
        return locked;
    }

    /**
     * Unlike the mark methods of the option classes, this one stores the given value, so it can
     * also clear the lock.
     */
    public final void markLocked(boolean marked) {
        locked = marked;
    }

    public final String getMessage() {
        return message;
    }

    public final void setMessage(String value) {
        message = value;
    }

    /**
     * Any int is accepted, including zero or a negative value; the constructor default is 60.
     */
    public final void setTimeout(int value) {
        timeout = value;
    }

    public final int getTimeout() {
        return timeout;
    }

    private String message;
    private boolean confirmed;
    private int layout;
    private boolean locked;
    private int timeout;
    private String header;
    private String footer;
}
