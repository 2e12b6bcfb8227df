package unnamed;

/**
 * Holds information about a response error.
 */
final class ErrorInfo {
    /** The error code. */
    int errorCode;

    /** The message to show. */
    String message;

    /**
     * Constructor.
     */
    public ErrorInfo() {
        // The default has error code -4020 and a null message, so code that shows the message must
        // handle null.
        this(-4020, null);
    }

    /**
     * Constructor.
     * 
     * @param errorCode
     *                The error code.
     * @param message
     *                The message to show.
     */
    public ErrorInfo(int errorCode, String message) {
        super();
        this.errorCode = errorCode;
        this.message = message;
    }
}
