/*
 * Wraps a java.security.Signature named by the engine's algorithm. Callers must call init for
 * verification, feed the data with update, then call verifySignature, which turns any exception
 * into false.
 */
package unnamed;

import java.security.Signature;

/**
 * Checks a signature over the data given to update (JDK Signature).
 */
public final class SignatureVerifier {
    private final Signature signature;

    public SignatureVerifier(CipherEngine engine) {
        try {
            signature = Signature.getInstance(engine.algorithm);
        } catch (Exception e) {
            // An unknown algorithm name comes out here as an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }

    /** Only verification (forSigning false) is offered. */
    public void init(boolean forSigning, CipherParams params) throws Exception {
        if (forSigning) {
            throw new IllegalArgumentException("verification only");
        }
        signature.initVerify(params.key);
    }

    public void update(byte[] data, int offset, int length) throws Exception {
        signature.update(data, offset, length);
    }

    public boolean verifySignature(byte[] sig) {
        try {
            return signature.verify(sig);
        } catch (Exception e) {
            // A malformed signature or an uninitialized verifier also lands here, so false does
            // not tell a mismatch apart from an error.
            return false;
        }
    }
}
