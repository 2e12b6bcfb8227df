package unnamed;

/**
 * BaseResult which can also hold a message.
 */
public final class MessageException extends BaseResult  {

    /**
     * MessageException constructor from an error code.
     *
     * @param baseErrorCode The error code assigned to this instance.
     */
    public MessageException(final int baseErrorCode) {
        super(baseErrorCode);
    }

    /**
     * MessageException constructor from a nested exception, always using the internal exception code -4999.
     *
     * @param baseErrorCode Ignored. 
     * @param throwable     The nested Exception.
     */
    public MessageException(final int baseErrorCode, final Throwable throwable) {
        // The passed code is replaced by -4999, and message stays null.
        super(-4999, throwable);
    }

    /**
     * MessageException constructor holding a message, always using result code 0.
     *
     * @param baseErrorCode Ignored. 
     * @param text          The string to store.
     */
    public MessageException(final int baseErrorCode, final String text) {
        // The code is always 0 here; baseErrorCode is ignored.
        super(0);
        message = text;
    }

    /**
     * Message getter.
     *
     * @return The stored message.
     */
    public String getMessage() {
        // This class extends BaseResult, not Throwable, so this is a plain getter and not an
        // override; it returns null unless the String constructor was used.
        return message;
    }
    
    /** The stored message. */
    private String message;

}
