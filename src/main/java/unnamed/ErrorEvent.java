/*
 * Carries one dialog message with its text key and two flags that choose how it is shown: blocking
 * picks the progress dialog, and fatal makes the alert's cancel end the app. Both flags start
 * false, so a new event is a plain, non-fatal alert until a setter changes it.
 */
package unnamed;

/**
 * A message for a dialog. A blocking event is a wait message shown in a progress dialog until
 * dismissProgress; any other is an alert whose cancel ends the app when it is fatal.
 */
public final class ErrorEvent implements Screen {
    private String message;
    private String errorId;
    private boolean blocking;
    private boolean fatal;
    private boolean shown;

    /**
     * @param message the text shown
     * @param errorId the key of the text (error_ view ids use it), or null
     */
    public ErrorEvent(String message, String errorId) {
        this.message = message;
        this.errorId = errorId;
    }

    /**
     * Takes the text from the exception's message and the key from its error code, so error_ view
     * ids follow the exception's code.
     */
    public ErrorEvent(ApiException e) {
        this(e.getMessage(), e.getErrorCode());
    }

    public final String getMessage() {
        return message;
    }

    public final String getErrorId() {
        return errorId;
    }

    public final boolean isProgress() {
        return blocking;
    }

    public final void setBlocking(boolean value) {
        blocking = value;
    }

    public final boolean isFatal() {
        return fatal;
    }

    public final void setFatal(boolean value) {
        fatal = value;
    }

    public final void markShown() {
        shown = true;
    }
}
