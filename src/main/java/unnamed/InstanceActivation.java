/*
 * Describes the instance activation screen: its labels, the device code view, three buttons and
 * the error texts, plus an online flag that callers set. The request data lives in the
 * DataSpecHolder and the code settings in the ValidationRule; this class only hands them out.
 */
package unnamed;

/**
 * Starts offline. It owns one DataSpecHolder and one ValidationRule, created here and never
 * replaced. The getters hand out these same objects, so callers change them in place.
 */
public final class InstanceActivation extends ActivationSection {
    public InstanceActivation() {
        super("Instance Activation");
        online = false;
        dataSpecHolder = new DataSpecHolder();
        validationRule = new ValidationRule();
        // All registration happens in the constructor, so every instance makes the same calls with
        // the same keys and texts.
        addLabel("BiometricDescriptionMessage", "Please scan your finger to protect your DIGIPASS");
        addLabel("MultiDeviceLicenseActivationSuccess",
                "You have preactivated your license. Please find below your device code.");
        addLabel("MultiDeviceLicenseActivationScanImageMessage",
                "Press the button below to scan your online image.");
        addLabel("ClipboardCopyResponse", "Response copied to clipboard");
        addLabel("GetInstanceActivationWaitMessage", "Activating instance, please wait...");
        addView("DeviceCode");
        addButton("Next", "Scan online image");
        addButton("Yes", "Yes");
        addButton("No", "No");
        addError("BiometricAuthenticationFailed", "Authentication Failed.");
        // ReplaceInstanceNotPermitted and MultiInstanceNotPermitted use the same keys and texts
        // that LicenseActivation registers.
        addError("ReplaceInstanceNotPermitted",
                "You cannot replace the DIGIPASS instance");
        addError("MultiInstanceNotPermitted", "You cannot load another DIGIPASS instance.");
    }

    public final boolean isOnline() {
        return online;
    }

    public final void setOnline(boolean value) {
        online = value;
    }

    public final DataSpecHolder getDataSpecHolder() {
        return dataSpecHolder;
    }

    public final ValidationRule getValidationRule() {
        return validationRule;
    }

    private boolean online;
    private DataSpecHolder dataSpecHolder;
    private ValidationRule validationRule;
}
