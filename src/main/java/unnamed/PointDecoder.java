package unnamed;

/** Hex text to bytes. */
final class PointDecoder {
    private PointDecoder() {
    }

    static byte[] decode(String hex) {
        return ActivationUtils.hexToBytes(hex);
    }

    static byte[] decodeHex(String hex) {
        return decode(hex);
    }
}
