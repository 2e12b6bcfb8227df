package unnamed;

/**
 * Base result class.
 */
public class BaseResult {

    /**
     * BaseResult method.
     * 
     * @param baseErrorCode the error code assigned to this instance. 
     */
    public BaseResult(final int baseErrorCode) {
        errorCode = baseErrorCode;
    }

    /**
     * BaseResult method.
     * 
     * @param baseErrorCode The error code assigned to this instance. 
     * @param throwable     The nested Exception (not stored).
     */
    public BaseResult(final int baseErrorCode, final Throwable throwable) {
        // Only the code is kept; this class has no field for the throwable and no getter for it.
        errorCode = baseErrorCode;
    }

    /**
     * ErrorCode getter.
     * 
     * @return Value.
     */
    public final int getErrorCode() {
        // This is the only state BaseResult exposes to subclasses.
        return errorCode;
    }
    
    /** Error code. */
    private int errorCode;
    
}
