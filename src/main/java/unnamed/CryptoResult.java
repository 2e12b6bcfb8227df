/*
 * Pairs a status code with output bytes. The array is kept and returned as given, so changes to it
 * show through.
 */
package unnamed;

/**
 * Status code (0 = success) and output bytes of a crypto operation.
 */
public class CryptoResult {
    private final int resultCode;
    private final byte[] data;

    public CryptoResult(int resultCode, byte[] data) {
        this.resultCode = resultCode;
        this.data = data;
    }

    public final int getResultCode() {
        return resultCode;
    }

    public final byte[] getData() {
        return data;
    }
}
