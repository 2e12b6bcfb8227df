/*
 * Describes the license activation screen of multi device activation: the identifier,
 * authorization code and activation password fields, the scan and wait labels, six buttons and the
 * related errors. Two booleans record whether an activation password is used and whether it is
 * checksummed, and the online flag is set by callers. The online settings sit in PinOptions, next
 * to an OfflineLicenseOptions object, and this object owns both. Each of the three field keys has
 * a matching Empty and Invalid error.
 */
package unnamed;

public final class LicenseActivation extends ActivationSection {
    public LicenseActivation() {
        // The second super argument is the same string that MultiDeviceActivation passes to its
        // own super call.
        super("License Activation", "Multi Device Activation");
        // Both password flags start false and their setters are independent, so the checksummed
        // flag can be true while the password is marked unused.
        activationPasswordUsed = false;
        activationPasswordChecksummed = false;
        online = false;
        // PinOptions and OfflineLicenseOptions are built once per instance and have no setters, so
        // callers change them through the getters. The offline code type starts at 2.
        pinOptions = new PinOptions();
        offlineLicenseOptions = new OfflineLicenseOptions();
        addField("Identifier", "Identifier", "Enter your identifier.");
        addField("AuthorizationCode", "Authorization code", "Enter your authorization code.");
        addField("ActivationPassword", "Activation password", "Enter your activation password.");
        addLabel("BiometricDescriptionMessage", "Please scan your finger to protect your DIGIPASS");
        addLabel("MultiDeviceLicenseActivationScanImageMessage",
                "Press the button below to scan your online image.");
        addLabel("GetLicenseActivationWaitMessage", "Activating license, please wait...");
        addLabel("ReplaceInstanceConfirmationMessage",
                "Do you want to overwrite your DIGIPASS instance?");
        addButton("Next", "Scan online image");
        addButton("Back", "Back");
        addButton("Cancel", "Cancel");
        addButton("OK", "OK");
        addButton("Yes", "Yes");
        addButton("No", "No");
        addError("IdentifierEmpty", "You must enter an identifier.");
        addError("IdentifierInvalid", "The identifier is invalid.");
        addError("ActivationPasswordEmpty", "You must enter an activation password.");
        addError("ActivationPasswordInvalid", "The activation password is invalid.");
        addError("AuthorizationCodeEmpty", "You must enter an authorization code.");
        addError("AuthorizationCodeInvalid", "The authorization code is invalid.");
        addError("CameraMandatory", "A camera is mandatory to run this application.");
        addError("SerialNumberAlreadyActivated", "The Serial number is already activated.");
        addError("BiometricAuthenticationFailed", "Authentication Failed.");
        addError("CredentialMessageImageNotValid", "This image does not contain valid credentials.");
        // These two errors use the same keys and texts as in InstanceActivation.
        addError("ReplaceInstanceNotPermitted",
                "You cannot replace the DIGIPASS instance");
        addError("MultiInstanceNotPermitted", "You cannot load another DIGIPASS instance.");
    }

    public final boolean isActivationPasswordUsed() {
        return activationPasswordUsed;
    }

    public final void setActivationPasswordUsed(boolean value) {
        activationPasswordUsed = value;
    }

    public final boolean isActivationPasswordChecksummed() {
        return activationPasswordChecksummed;
    }

    public final void setActivationPasswordChecksummed(boolean value) {
        activationPasswordChecksummed = value;
    }

    public final boolean isOnline() {
        return online;
    }

    public final void setOnline(boolean value) {
        online = value;
    }

    /**
     * Returns the same PinOptions on each call, so changing its input type, code type or flags
     * changes this activation.
     */
    public final PinOptions getPinOptions() {
        return pinOptions;
    }

    /**
     * Returns the object built in the constructor; there is no setter to swap it.
     */
    public final OfflineLicenseOptions getOfflineLicenseOptions() {
        return offlineLicenseOptions;
    }

    private boolean activationPasswordUsed;
    private boolean activationPasswordChecksummed;
    private boolean online;
    private OfflineLicenseOptions offlineLicenseOptions;
    private PinOptions pinOptions;
}
