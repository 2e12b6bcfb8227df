package unnamed;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC over the given digest (JDK Mac).
 */
public final class HmacGenerator {
    private final Mac mac;

    public HmacGenerator(Digest digest) {
        try {
            mac = Mac.getInstance("Hmac" + digest.md.getAlgorithm().replace("-", ""));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void init(KeyParam key) {
        try {
            mac.init(new SecretKeySpec(key.key, mac.getAlgorithm()));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void update(byte[] data, int offset, int length) {
        mac.update(data, offset, length);
    }

    public int doFinal(byte[] out, int offset) {
        try {
            mac.doFinal(out, offset);
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
        return mac.getMacLength();
    }
}
