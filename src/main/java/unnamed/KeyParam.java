package unnamed;

/**
 * A MAC key.
 */
public final class KeyParam {
    final byte[] key;

    public KeyParam(byte[] key) {
        this.key = key.clone();
    }
}
