package unnamed;

/**
 * CryptoResult under the other names its callers use.
 */
public final class HashResult2 extends CryptoResult {
    public HashResult2(int resultCode, byte[] data) {
        super(resultCode, data);
    }

    public int getStatus() {
        return getResultCode();
    }

    public byte[] getHash() {
        return getData();
    }

    public byte[] getPayload() {
        return getData();
    }

    public byte[] getOutput() {
        return getData();
    }
}
