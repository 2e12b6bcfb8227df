/*
 * Parses, builds and decrypts the colon-separated secure-channel messages, and wraps token vectors
 * in a TicketContext. parse checks the field count, the type and encrypted flags, and the check
 * value before it builds a message. toString writes the same format, so a parsed message prints
 * back with a freshly computed check. decryptText and the context helpers work on the token's
 * static and dynamic vectors, and getInstanceId returns the dynamic vector that the caller stores
 * after a computation.
 */
package unnamed;

import java.nio.charset.StandardCharsets;

/**
 * A secure-channel message, and the loading of a token for OcraEngine.
 *
 * <p>Message text (what a server returns as INSTANCE_ACTIVATION_MESSAGE or a licence answer, and
 * what a scanned message image holds), six fields separated by ':':
 * {@code type:licenseId:serialNumber:encrypted:text:check}
 * <ul>
 * <li>type: 0 instance activation (text = activation data as ActivationData reads it, its key
 * block wrapped under the device code; scanned through the secure channel action, a licence for a
 * new instance), 1 licence activation (text free, e.g. empty),
 * 2 deactivation (text = the instance index in decimal), 3 transaction (text = hex header and
 * base-40 body, as TransactionPresenter reads it).</li>
 * <li>licenseId: the serial number of the token the message is for (ActivationData.getLicenseId);
 * serialNumber: the serial number of the licence/instance (10 characters).</li>
 * <li>encrypted: 1 when text is hex of AES-128-CBC (PKCS#5, zero IV) under the first 16 bytes of
 * SHA-256 of the token's static vector, over the UTF-8 text; else 0.</li>
 * <li>check: 8 upper-case hex digits, the first 4 bytes of SHA-256 over the UTF-8 bytes of
 * everything before the last ':'.</li>
 * </ul>
 * Parse errors: -4301 empty, -4302 not in this format, -4303 check value wrong (altered).
 */
public final class InstanceActivationMessage {
    public int type;
    public String licenseId;
    public String serialNumber;
    public boolean encrypted;
    public String text;

    public InstanceActivationMessage(int type, String licenseId, String serialNumber, boolean encrypted, String text) {
        this.type = type;
        this.licenseId = licenseId;
        this.serialNumber = serialNumber;
        this.encrypted = encrypted;
        this.text = text;
    }

    static InstanceActivationMessage parse(String message) throws CodedException {
        if (ActivationUtils.isEmpty(message)) {
            throw new CodedException(-4301);
        }
        // Surrounding whitespace is dropped before splitting and before the check value is
        // computed, so a message with a trailing newline still verifies.
        String m = message.trim();
        // The limit -1 keeps empty fields, so 1:L:S:0::check with an empty text still gives six
        // fields; a colon inside any field gives more than six, which fails.
        String[] f = m.split(":", -1);
        // Only type and encrypted are checked for shape; licenseId, serialNumber and text are
        // taken as they stand.
        if (f.length != 6 || !f[0].matches("[0-3]") || !f[3].matches("[01]")) {
            throw new CodedException(-4302);
        }
        // The check covers everything before the last ':', the same body that toString hashes, and
        // the comparison ignores case.
        if (!checkValue(m.substring(0, m.lastIndexOf(':'))).equalsIgnoreCase(f[5])) {
            throw new CodedException(-4303);
        }
        // encrypted is true only for the exact field 1; the text is kept as received and is not
        // decrypted here.
        return new InstanceActivationMessage(Integer.parseInt(f[0]), f[1], f[2], "1".equals(f[3]), f[4]);
    }

    /** The message in the text format above. */
    @Override
    public String toString() {
        String body = type + ":" + licenseId + ":" + serialNumber + ":" + (encrypted ? "1" : "0") + ":" + text;
        return body + ":" + checkValue(body);
    }

    private static String checkValue(String body) {
        byte[] hash = ActivationUtils.computeDigest((byte) 3, body.getBytes(StandardCharsets.UTF_8)).getData();
        // Keeps the first 4 digest bytes, which become eight hex digits.
        return ActivationUtils.bytesToHex(ByteArrays.subBytes(hash, 0, 4));
    }

    private static byte[] textKey(byte[] staticVector) {
        return ByteArrays.subBytes(ActivationUtils.computeDigest((byte) 3, staticVector).getData(), 0, 16);
    }

    /** The text of an encrypted message text (hex, as above) for the token with this static vector, or null when it is not one. */
    static String decryptText(byte[] staticVector, String hex) {
        // Odd-length or non-hex text cannot form whole bytes, so null is returned without trying
        // to decrypt.
        if (!ActivationUtils.isHex(hex) || hex.length() % 2 != 0) {
            return null;
        }
        byte[] plain = ActivationUtils.decrypt((byte) 3, (byte) 3, textKey(staticVector), null, ActivationUtils.hexToBytes(hex)).getData();
        // A null from decrypt also yields null, so the caller gets null for both kinds of failure.
        return plain == null ? null : new String(plain, StandardCharsets.UTF_8);
    }

    /** Loads a token: static vector and dynamic vector (null when not activated). */
    static TicketContext createContext(byte[] staticVector, byte[] dynamicVector) {
        return new TicketContext(staticVector, dynamicVector);
    }

    /** As createContext; the key is given to CryptoEngine.unlockWithKey afterwards. */
    static TicketContext createContextWithKey(byte[] staticVector, byte[] dynamicVector, byte[] key) {
        return createContext(staticVector, dynamicVector);
    }

    /** The dynamic vector to store after a computation (null when not activated). */
    static byte[] getInstanceId(TicketContext ctx) {
        // Reads the dynamic vector back from the context the engine worked on.
        return ctx.dynamicVector();
    }
}
