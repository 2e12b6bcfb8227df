/*
 * Wraps a public key so signature checks receive it as one parameter object.
 */
package unnamed;

import java.security.PublicKey;

/**
 * A public key for signature checks.
 */
public final class CipherParams {
    final PublicKey key;

    public CipherParams(PublicKey key) {
        this.key = key;
    }
}
