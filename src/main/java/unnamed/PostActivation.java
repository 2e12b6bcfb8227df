/*
 * Describes the post activation screen: a challenge field, the wait, result, clipboard and serial
 * labels, three result views and the challenge errors. Beside these it keeps a step counter
 * starting at 0 and completed and submitted flags, all set by callers. It also owns one ScanState
 * and one ResultState made in the constructor. The two state objects have no setters, so the scan
 * and result data change only through the returned objects.
 */
package unnamed;

public final class PostActivation extends ActivationSection {

    public PostActivation() {
        super("Post Activation");
        step = 0;
        completed = false;
        submitted = false;
        scanState = new ScanState();
        resultState = new ResultState();
        addField("Challenge", "Challenge", "Enter the challenge.");
        addLabel("OnlineServerActivationWaitMessage", "Activation confirmation, please wait...");
        addLabel("ResultResponse", "Generated response:");
        addLabel("ResultHostCode", "Server response:");
        addLabel("ClipboardCopyResponse", "Response copied to clipboard");
        addLabel("ClipboardCopyHostCode", "Server response copied to clipboard");
        addLabel("SerialNumber", "Serial number: ");
        addLabel("BiometricDescriptionMessage", "Please scan your finger to protect your DIGIPASS");
        // The three view keys are the same keys as three of the labels above.
        addView("ResultResponse");
        addView("ResultHostCode");
        addView("SerialNumber");
        addError("ChallengeEmpty", "The activation response does not include a challenge.");
        // The length tokens stay in these texts as written; this class stores no challenge length
        // limits.
        addError("ChallengeTooShort", "The minimal length for the challenge is %_MinLength_%.");
        addError("ChallengeTooLong", "The maximal length for the challenge is %_MaxLength_%.");
        addError("TokenDerivationNotSupported", "Token derivation is not supported.");
        addError("BiometricAuthenticationFailed", "Authentication Failed.");
    }

    public final int getStep() {
        return step;
    }

    public final void setStep(int value) {
        step = value;
    }

    public final boolean isCompleted() {
        return completed;
    }

    public final void setCompleted(boolean value) {
        completed = value;
    }

    public final boolean isSubmitted() {
        return submitted;
    }

    public final void setSubmitted(boolean value) {
        submitted = value;
    }

    public final ScanState getScanState() {
        return scanState;
    }

    public final ResultState getResultState() {
        return resultState;
    }

    private int step;
    private boolean completed;
    private boolean submitted;
    private ScanState scanState;
    private ResultState resultState;
}
