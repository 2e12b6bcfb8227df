/*
 * Holds one mutable integer code type that is read and replaced through a getter and a setter.
 */
package unnamed;

/**
 * Starts at 2. setCodeType stores any value without bounds checks.
 */
public final class OfflineLicenseOptions {
    public final int getCodeType() {
        return codeType;
    }

    public final void setCodeType(int value) {
        codeType = value;
    }
    
    private int codeType = 2;
}
