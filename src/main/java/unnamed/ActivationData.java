/*
 * Wraps one token's static vector and optional dynamic vector, and reads the fields the layout
 * above defines. It is built either by parsing activation data from hex, which splits it into
 * static vector and key block, or from a stored account's vectors. activate derives a new,
 * activated instance from the parsed form, and changePassword re-wraps the stored keys in place. A
 * TicketContext built from the vectors backs the state queries. When that context cannot be built,
 * the token reads as not configured.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

/**
 * An instance's token: its static vector (sv) and, once activated, its dynamic vector (dv).
 *
 * <p><b>Static vector</b> (version 1; config token section, and the first part of activation
 * data), big-endian:
 * <pre>
 *  0  1 version, 1
 *  1 10 serial number, ASCII (a template holds its 3-character prefix and 7 zeros)
 * 11  1 flags: 01 second step (isOnlineAllowed, isEnabled: online activation data carries its key
 *       wrapped under a code the user enters), 02 hex activation codes (usesHexCodes),
 *       04 serial required, 08 host challenge (codes need a numeric challenge whose value is mixed
 *       in), 10 key roll (the key moves forward at every code), 20 pending, 40 password protected
 *       (isPasswordProtected)
 * 12  1 activation code length in characters (activationCodeLength)
 * 13  1 challenge length (getChallengeLength)
 * 14  2 sequence number (getSequenceNumber)
 * 16  4 expiry, seconds since 1970; 0 never
 * 20  1 password tries allowed; 0 unlimited
 * 21  1 pad length of host-code time values
 * 22 16 salt
 * 38  1 number of slot records
 * 39    slot records, 43 bytes each:
 *        0 slot number (1..n, or 100), 1 record type, 2 output format (0 decimal, 1 hex,
 *        2 decimal words), 3 data field count, 4 code length, 5 second code length, 6 status,
 *        7 bits (01 active, 02 verified/sealed, 04 check character, 08 alternate key),
 *        8..15 minimum field lengths, 16..23 maximum field lengths, 24..35 label (ASCII),
 *        36..38 Details flags from the top bit down in declaration order (textMode .. forwardOnly),
 *        39 alphabet, 40 time step, 41 zero pad, 42 padHigh (high nibble) and padLow
 * </pre>
 * <b>Dynamic vector</b>: 0 instance id (4), 4 counter, 5 password tries left, 6 password check
 * (4), 10 key, 26 alternate key, 42 default key (16 each, AES-128 ECB under the password key of
 * CryptoEngine), 58 per slot record: event counter (4) and time of last use (4).
 *
 * <p><b>Activation data</b> (xfad, and the text of an instance activation message): hex of the
 * static vector, optionally followed by a 16-byte key block. The token key (seed) is the key
 * block itself, or, with flag 01, the key block decrypted (AES-128 ECB) under codeKey(serial,
 * code). Without a key block, the seed is codeKey(serial, activation code) (offline activation).
 * The alternate and default keys are the first 16 bytes of SHA-256(seed 01) and SHA-256(seed 02).
 * Errors (CodedException): -4101 missing, -4102 not hex or wrong version, -4103 wrong length.
 */
public final class ActivationData {
    private final byte[] sv;
    private byte[] dv;
    /**
     * Set only when parsed activation data carries the 16 trailing bytes; null for stored tokens
     * and plain templates.
     */
    private byte[] keyBlock;
    /**
     * Null when TicketContext rejected the vectors in the private constructor; isConfigured, and
     * everything built on it, then reports false.
     */
    private TicketContext ctx;

    public ActivationData(byte[] staticVector) {
        this(staticVector, null);
    }

    public ActivationData(Account account) {
        this(account.getSv(), account.getDv());
    }

    private ActivationData(byte[] staticVector, byte[] dynamicVector) {
        sv = staticVector;
        dv = dynamicVector;
        // A vector that TicketContext rejects with IllegalArgumentException does not fail
        // construction; the object then reports not configured and returns no slot policies.
        try {
            ctx = new TicketContext(sv, dv);
        } catch (IllegalArgumentException e) {
            ctx = null;
        }
    }

    public ActivationData(String activationData) throws CodedException {
        // Checks run from general to specific so each failure has its own code: empty gives -4101,
        // bad format -4102, wrong size -4103.
        if (ActivationUtils.isEmpty(activationData)) {
            throw new CodedException(-4101);
        }
        // An even hex length guarantees whole bytes, and the leading "01" is the layout's version
        // byte 1.
        if (!ActivationUtils.isHex(activationData) || activationData.length() % 2 != 0 || !activationData.startsWith("01")) {
            throw new CodedException(-4102);
        }
        byte[] data = ActivationUtils.hexToBytes(activationData);
        // The expected size comes from the record count in byte 38; with the layout above, one
        // record gives 39 + 43 = 82 bytes. Data too short to hold byte 38 gets -1, and so -4103.
        int length = data.length < TicketContext.SV_HEADER ? -1 : TicketContext.SV_HEADER + (data[38] & 255) * TicketContext.SV_SLOT;
        // Accepts exactly that length (no key block) or 16 bytes more; with one record that is 82
        // or 98 bytes, i.e. 164 or 196 hex characters.
        if (length < 0 || (data.length != length && data.length != length + 16)) {
            throw new CodedException(-4103);
        }
        sv = ByteArrays.subBytes(data, 0, length);
        keyBlock = data.length > length ? ByteArrays.subBytes(data, length, 16) : null;
        // Unlike the private constructor, this does not catch a TicketContext failure; it
        // propagates to the caller.
        ctx = new TicketContext(sv, null);
    }

    /** The first 16 bytes of SHA-256 over serial and upper-cased code (UTF-8). */
    public static byte[] codeKey(String serial, String code) {
        // Upper-casing makes codes case-insensitive: "ab12" and "AB12" give the same key.
        return ByteArrays.subBytes(ActivationUtils.computeDigest((byte) 3, (serial + code.toUpperCase()).getBytes(StandardCharsets.UTF_8)).getData(), 0, 16);
    }

    /**
     * Activation data as hex: staticVector with serial written in, then seed, wrapped under
     * codeKey(serial, code) when code is given.
     */
    public static String buildActivationData(byte[] staticVector, String serial, byte[] seed, String code) {
        // The serial must give at least 10 ISO-8859-1 bytes and the seed at least 16, or arraycopy
        // throws.
        byte[] out = new byte[staticVector.length + 16];
        System.arraycopy(staticVector, 0, out, 0, staticVector.length);
        System.arraycopy(serial.getBytes(StandardCharsets.ISO_8859_1), 0, out, 1, 10);
        // With a null code the seed is written in clear, which activate accepts through its
        // empty-code branch.
        byte[] block = code == null ? seed : ActivationUtils.encrypt((byte) 3, (byte) 2, codeKey(serial, code), null, seed).getData();
        System.arraycopy(block, 0, out, staticVector.length, 16);
        return ActivationUtils.bytesToHex(out);
    }

    /**
     * Activates this template or activation data: serial (10 characters; null keeps the static
     * vector's), code (activation code, or the code the key block is wrapped under; may be null
     * with a key block given in clear) and the local password (null: none, and the token is not
     * password protected). Store getStaticVector() and
     * getDynamicVector() of the result.
     */
    public ActivationData activate(String serial, String code, String password) {
        // Works on a clone, so this object's static vector is left unchanged; the result is a new
        // ActivationData.
        byte[] activatedSv = sv.clone();
        if (serial != null) {
            System.arraycopy(serial.getBytes(StandardCharsets.ISO_8859_1), 0, activatedSv, 1, 10);
        }
        // Without a password, flag 40 is cleared, so the activated token is not password protected
        // whatever the template said.
        if (password == null) {
            activatedSv[11] &= ~64;
        }
        // Read back from the clone, so a null serial keeps the template's serial for key
        // derivation.
        String serialNumber = new String(activatedSv, 1, 10, StandardCharsets.ISO_8859_1);
        byte[] seed;
        // Without a key block the code must be non-null, since codeKey upper-cases it.
        if (keyBlock == null) {
            seed = codeKey(serialNumber, code);
        } else if (ActivationUtils.isEmpty(code)) {
            seed = keyBlock.clone();
        } else {
            seed = ActivationUtils.decrypt((byte) 3, (byte) 2, codeKey(serialNumber, code), null, keyBlock).getData();
        }
        TicketContext c = new TicketContext(activatedSv, null);
        // Sized for this vector's slot records: DV_HEADER plus DV_SLOT per record.
        byte[] activatedDv = new byte[TicketContext.DV_HEADER + c.slots.length * TicketContext.DV_SLOT];
        // The sequence number (static bytes 14..15) becomes bytes 2..3 of the instance id.
        System.arraycopy(activatedSv, 14, activatedDv, 2, 2);
        // Starts with the full number of password tries allowed.
        activatedDv[5] = (byte) c.tries;
        byte[][] keys = {seed, derive(seed, 1), derive(seed, 2)};
        // The material holds the password key in bytes 0..15 and the 4-byte password check in
        // bytes 16..19.
        byte[] material = CryptoEngine.passwordMaterial(c, password);
        System.arraycopy(material, 16, activatedDv, 6, 4);
        // The seed, alternate key and default key land at offsets 10, 26 and 42, each encrypted
        // under the password key; each clear copy is wiped right after.
        for (int i = 0; i < 3; i++) {
            byte[] enc = ActivationUtils.encrypt((byte) 3, (byte) 2, ByteArrays.subBytes(material, 0, 16), null, keys[i]).getData();
            System.arraycopy(enc, 0, activatedDv, 10 + 16 * i, 16);
            ActivationUtils.wipeBytes(keys[i]);
        }
        ActivationUtils.wipeBytes(material);
        return new ActivationData(activatedSv, activatedDv);
    }

    /**
     * Key n is the first 16 bytes of the digest of the seed followed by the byte n; only the first
     * 16 seed bytes are used.
     */
    private static byte[] derive(byte[] seed, int n) {
        byte[] in = new byte[17];
        System.arraycopy(seed, 0, in, 0, 16);
        in[16] = (byte) n;
        return ByteArrays.subBytes(ActivationUtils.computeDigest((byte) 3, in).getData(), 0, 16);
    }

    /**
     * Changes the local password: 0 (getDynamicVector then holds the new vector), or the
     * CryptoEngine code for a wrong old password (-4021) or used-up tries (-4020).
     */
    public int changePassword(String oldPassword, String newPassword) {
        // A fresh context built from the current vectors, so this object's ctx is not touched by
        // the unlock.
        TicketContext c = new TicketContext(sv, dv);
        AuthResult check = CryptoEngine.unlockWithPassword(oldPassword, c, null);
        if (check.getErrorCode() != 0) {
            // The vector is taken from the context even on failure, so whatever the failed check
            // changed there is saved.
            dv = c.dynamicVector();
            return check.getErrorCode();
        }
        byte[] oldKey = check.getKey();
        byte[] material = CryptoEngine.passwordMaterial(c, newPassword);
        byte[] newKey = ByteArrays.subBytes(material, 0, 16);
        // These arrays belong to the context's state; re-encrypting into them in place leaves the
        // re-wrapped keys in the context that the vector is rebuilt from.
        byte[][] stored = {c.state.macKey, c.state.altMacKey, c.state.defaultMacKey};
        for (byte[] k : stored) {
            byte[] plain = ActivationUtils.decrypt((byte) 3, (byte) 2, oldKey, null, k).getData();
            System.arraycopy(ActivationUtils.encrypt((byte) 3, (byte) 2, newKey, null, plain).getData(), 0, k, 0, 16);
            ActivationUtils.wipeBytes(plain);
        }
        // The new password's check value replaces the old one, so later unlocks are tested against
        // the new password.
        System.arraycopy(material, 16, c.state.check, 0, 4);
        c.wipeKeys();
        dv = c.dynamicVector();
        ActivationUtils.wipeBytes(oldKey);
        ActivationUtils.wipeBytes(newKey);
        ActivationUtils.wipeBytes(material);
        return 0;
    }

    public byte[] getStaticVector() {
        return ByteArrays.copy(sv);
    }

    public byte[] getDynamicVector() {
        return ByteArrays.copy(dv);
    }

    private int flags() {
        // Masked with 255 so a set top bit reads as 128 and not as a negative number.
        return sv[11] & 255;
    }

    public String getSerialNumber() {
        // Always the 10 bytes at offset 1, read as ISO-8859-1 so each byte maps to one character.
        return new String(sv, 1, 10, StandardCharsets.ISO_8859_1);
    }

    /** The licence a message names: the serial number. */
    public String getLicenseId() {
        return getSerialNumber();
    }

    public int getSequenceNumber() {
        // Big-endian: bytes 01 02 give 258.
        return ((sv[14] & 255) << 8) | (sv[15] & 255);
    }

    public int getCodeLength() {
        return sv[12] & 255;
    }

    public int getChallengeLength() {
        return sv[13] & 255;
    }

    public byte[] getSalt() {
        return ByteArrays.subBytes(sv, 22, 16);
    }

    /** A slot's data-field policy (slot numbers as OcraEngine takes them); null for none. */
    public ChallengePolicy getPacketEntry(int slot) {
        // Valid slots are 1 to slotCount, plus 100. With two records, slots 1, 2 and 100 pass,
        // while 0 and 3 return null.
        if (ctx == null || slot <= 0 || slot > ctx.slotCount && slot != 100) {
            return null;
        }
        SessionRecord rec = ctx.findSlot(slot);
        ChallengePolicy p = new ChallengePolicy();
        p.setChecked(rec.active);
        p.setCode(rec.type);
        p.setHeader(rec.minLengths);
        p.setFooter(rec.maxLengths);
        p.setTag((byte) rec.length);
        p.setOffset(rec.startTime);
        p.setReadOnly(rec.locked);
        p.setSealed(rec.verified);
        return p;
    }

    /** Activated: the token has its dynamic vector. */
    public boolean isConfigured() {
        return ctx != null && ctx.isFinalState();
    }

    public boolean isSupported() {
        return isConfigured();
    }

    public boolean isLocked() {
        return !isConfigured();
    }

    public boolean isExpired() {
        // Four big-endian bytes of seconds; a value of 0 means the token never expires.
        long expiry = ByteArrays.bytesToLong(ByteArrays.subBytes(sv, 16, 4));
        return expiry != 0 && System.currentTimeMillis() / 1000 > expiry;
    }

    /** Expired, or locked out by wrong passwords. */
    public boolean isBlocked() {
        // A tries allowance of 0 means unlimited tries, so such a token is never locked out by
        // wrong passwords.
        return isExpired() || isConfigured() && ctx.tries > 0 && ctx.state.triesLeft == 0;
    }

    public boolean isValid() {
        return isConfigured() && !isExpired();
    }

    public boolean needsRefresh() {
        return !isValid();
    }

    public boolean isOnlineAllowed() {
        return (flags() & 1) != 0;
    }

    public boolean isEnabled() {
        return isOnlineAllowed();
    }

    public boolean usesHexCodes() {
        return (flags() & 2) != 0;
    }

    public boolean isSerialRequired() {
        return (flags() & 4) != 0;
    }

    public boolean isPending() {
        return (flags() & 32) != 0;
    }

    public boolean isPasswordProtected() {
        return (flags() & 64) != 0;
    }
}
