package unnamed;

/**
 * Class to hold constants for control codes
 */
public final class ControlCodes {
    
    // Control codes
    public static final byte[] codeA0 = { (byte) 0xA0 };
    /**
     * Each code is a shared one-byte array; writing into it changes it for every user.
     */
    public static final byte[] codeB0 = { (byte) 0xB0 };
    
    public static final byte[] codeA1 = { (byte) 0xA1 };
    public static final byte[] codeB1 = { (byte) 0xB1 };
}
