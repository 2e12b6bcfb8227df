/*
 * Checks a token password and, on success, leaves the password key on the shared ticket context.
 * passwordMaterial derives 32 bytes, and unlockWithPassword compares four of them with the stored
 * check value. It also adjusts the try counter in the context's state, setting updated whenever
 * that counter changes. unlockWithKey skips the check and sets the key directly.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

/**
 * Unlocks a loaded token: checks the password against the dynamic vector and gives the key the
 * stored keys are encrypted under.
 */
final class CryptoEngine {
    private CryptoEngine() {
    }

    /**
     * Password key material: PBKDF2-HMAC-SHA-256 (320 rounds) of the UTF-8 password with salt and
     * serial number; bytes 0..15 are the key, bytes 16..19 the check value kept in the dynamic
     * vector. A token without password protection always uses "".
     */
    static byte[] passwordMaterial(TicketContext ctx, String password) {
        byte[] pw = (ctx.passwordProtected && password != null ? password : "").getBytes(StandardCharsets.UTF_8);
        byte[] salt = (ActivationUtils.bytesToHex(ctx.salt) + ctx.header.serial).getBytes(StandardCharsets.ISO_8859_1);
        return ActivationUtils.deriveKeyMaterial(pw, salt, 320, 32);
    }

    /**
     * Status 0 with the password key, -4020 when the tries are used up (offset 0), -4021 for a
     * wrong password, offset = tries left (0 when unlimited). Tries count down only when the
     * static vector allows a limited number; a right password restores them.
     */
    static AuthResult unlockWithPassword(String password, TicketContext ctx, String challenge) {
        // A limited token with no tries left is refused before any derivation, so even the right
        // password cannot unlock it.
        if (ctx.tries > 0 && ctx.state.triesLeft == 0) {
            return new AuthResult(-4020, 0, null, 0, null);
        }
        byte[] material = passwordMaterial(ctx, password);
        byte[] key = ByteArrays.subBytes(material, 0, 16);
        // isEqual compares without stopping at the first differing byte.
        boolean right = java.security.MessageDigest.isEqual(ByteArrays.subBytes(material, 16, 4), ctx.state.check);
        // material also holds the key bytes, so it is wiped right after the check; key is a
        // separate copy.
        ActivationUtils.wipeBytes(material);
        if (!right) {
            ActivationUtils.wipeBytes(key);
            if (ctx.tries > 0) {
                // Example: with tries = 5 and triesLeft = 1, a wrong password drops triesLeft to 0
                // and returns -4021 with offset 0. The next call returns -4020 without checking
                // the password.
                ctx.state.triesLeft--;
                ctx.state.updated = true;
            }
            return new AuthResult(-4021, 0, null, ctx.state.triesLeft, null);
        }
        // The counter is written only when it changes, so updated stays false when nothing moved.
        if (ctx.state.triesLeft != ctx.tries) {
            ctx.state.triesLeft = ctx.tries;
            ctx.state.updated = true;
        }
        // The context and the result share this one array, so wiping either wipes both.
        ctx.passwordKey = key;
        AuthResult result = new AuthResult(0, 0, null, 0, key);
        return result;
    }

    /** Unlocks with a key held elsewhere (its first 16 bytes) instead of a password. */
    static void unlockWithKey(TicketContext ctx, Object unused1, Object unused2, byte[] key, Object unused3) {
        // Copies the first 16 bytes, so key must hold at least 16. Tries and the check value are
        // left untouched.
        ctx.passwordKey = ByteArrays.subBytes(key, 0, 16);
    }
}
