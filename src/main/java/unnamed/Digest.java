package unnamed;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A message digest (JDK MessageDigest).
 */
public class Digest {
    final MessageDigest md;

    protected Digest(String algorithm) {
        try {
            md = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public final int getDigestSize() {
        return md.getDigestLength();
    }
}
