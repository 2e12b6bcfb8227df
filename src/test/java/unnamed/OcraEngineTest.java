/*
 * Checks OcraEngine's one-time codes for tokens activated by the app itself. template() and slot()
 * build static vectors byte by byte, and ActivationData activates them. code() then calls
 * computeOtp with the argument layout ActivationUtils' builders use, and stored() feeds each
 * result's dynamic vector into the next call. The expected values come from independent references
 * in the test: an RFC 6287 OCRA HMAC-SHA1 computation and a JCE DES CBC-MAC with the engine's
 * decimalization. Further checks call private helpers by reflection for the worked examples in the
 * engine's comments and walk the error codes returned for bad slots, inputs and passwords.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * Codes from tokens the app activates itself, computed through OcraEngine with the arguments
 * ActivationUtils' code builders pass; checked against independent references (RFC 6287 OCRA,
 * DES CBC-MAC), the worked examples of OcraEngine's comments and its error gates.
 */
public class OcraEngineTest {
    // Details flags in the static vector (top bit first, in Details' order)
    static final int TEXT = 1 << 23, BLOCK = 1 << 22, COUNTER = 1 << 14, DUAL = 1 << 13, XOR = 3 << 11;
    /**
     * SERIAL is ten characters, the same length as the serial area the template fills.
     */
    private static final String SERIAL = "ABC1234567", PASSWORD = "1234";

    /** One slot record: number, record type, format, fields, code length, bits, min, max, Details flags, alphabet. */
    static byte[] slot(int no, int type, int format, int fields, int len, int bits, int min, int max, int details, int alphabet) {
        // 43-byte slot: bytes 0-4 and 7, per-field min at 8-15 and max at 16-23 (up to eight
        // fields), a 12-byte label at 24-35, Details as three big-endian bytes at 36-38 and the
        // alphabet at 39. Bytes 5, 6 and 40-42 stay zero.
        byte[] s = new byte[43];
        s[0] = (byte) no;
        s[1] = (byte) type;
        s[2] = (byte) format;
        s[3] = (byte) fields;
        s[4] = (byte) len;
        s[7] = (byte) bits;
        // More than eight fields would write minimums into the maximum area.
        for (int i = 0; i < fields; i++) {
            s[8 + i] = (byte) min;
            s[16 + i] = (byte) max;
        }
        System.arraycopy("LABEL1234567".getBytes(StandardCharsets.US_ASCII), 0, s, 24, 12);
        // Details is 24 bits wide: TEXT (1 << 23) ends up as 0x80 in byte 36.
        s[36] = (byte) (details >> 16);
        s[37] = (byte) (details >> 8);
        s[38] = (byte) details;
        s[39] = (byte) alphabet;
        return s;
    }

    /** A template static vector: password protected, 3 tries, activation code of 8, given flags. */
    static byte[] template(int flags, byte[]... slots) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 39-byte header followed by the slot records. Byte 38 counts the slots, so TEMPLATE's
        // four slots make 39 + 4 × 43 = 211 bytes.
        byte[] head = new byte[39];
        head[0] = 1;
        System.arraycopy("ABC0000000".getBytes(StandardCharsets.US_ASCII), 0, head, 1, 10);
        // Flags are ORed beside the fixed 0x40 bit; the host-challenge tests pass 0x08, giving
        // 0x48.
        head[11] = (byte) (0x40 | flags);
        head[12] = 8;
        head[20] = 3;
        head[21] = 6;
        head[38] = (byte) slots.length;
        out.write(head, 0, head.length);
        for (byte[] s : slots) {
            out.write(s, 0, s.length);
        }
        return out.toByteArray();
    }

    // 1 response-only (OCRA with counter), 2 challenge/response (OCRA QN08), 3 signature of up to
    // three fields of 8 characters (DES CBC-MAC, one block a field, decimal), 4 inactive
    static final byte[] TEMPLATE = template(0,
            slot(1, 1, 2, 0, 6, 1, 0, 0, TEXT | BLOCK | DUAL | COUNTER, 0),
            slot(2, 1, 2, 1, 6, 1, 4, 8, TEXT | BLOCK | DUAL, 0),
            slot(3, 1, 0, 3, 8, 1, 0, 8, XOR, 2),
            slot(4, 1, 2, 1, 6, 0, 4, 8, TEXT | BLOCK | DUAL, 0));

    /** computeOtp as ActivationUtils' code builders call it. */
    private static LabeledPayloadException code(ActivationData token, int slot, String password, String[] values, byte score, boolean withScore) {
        // The first value doubles as the challenge, and "values != null" tells the engine that
        // field values were given.
        String challenge = values != null && values.length > 0 ? values[0] : null;
        return OcraEngine.computeOtp(token.getStaticVector(), token.getDynamicVector(), 0, slot, password, null, false, null, false, values, values != null, challenge, null, false, score, withScore);
    }

    private static ActivationData stored(ActivationData token, LabeledPayloadException result) {
        // Keeps the static vector and replaces the dynamic vector with the result's payload, so
        // counters, tries and rolled keys carry into the next call.
        Account account = new Account();
        account.setSv(token.getStaticVector());
        account.setDv(result.getPayload());
        return new ActivationData(account);
    }

    /** RFC 6287 OCRA with HMAC-SHA1, numeric question. */
    private static String ocra(String suite, byte[] key, Long counter, String question) throws Exception {
        // DataInput per the RFC: suite in ASCII, a zero byte, an optional 8-byte big-endian
        // counter, then the question as 128 bytes. "11111111" is 0xA98AC7, so the question bytes
        // start A9 8A C7 and the rest are zero; an empty question gives 128 zero bytes.
        ByteArrayOutputStream msg = new ByteArrayOutputStream();
        msg.write(suite.getBytes(StandardCharsets.US_ASCII));
        msg.write(0);
        if (counter != null) {
            msg.write(java.nio.ByteBuffer.allocate(8).putLong(counter).array());
        }
        String q = question.isEmpty() ? "" : new BigInteger(question, 10).toString(16);
        StringBuilder hex = new StringBuilder(q);
        while (hex.length() < 256) {
            hex.append('0');
        }
        for (int i = 0; i < 128; i++) {
            msg.write(Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16));
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        byte[] h = mac.doFinal(msg.toByteArray());
        // Dynamic truncation: the low nibble of the last byte picks four bytes, the top bit is
        // masked off, and the value mod 10^6 is zero-padded to six digits.
        int o = h[19] & 15;
        int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 255) << 16) | ((h[o + 2] & 255) << 8) | (h[o + 3] & 255);
        return String.format("%06d", bin % 1000000);
    }

    /** The engine's HMAC key: four zero bytes and the 16-byte token key. */
    private static byte[] hmacKey(byte[] key16) {
        byte[] k = new byte[20];
        System.arraycopy(key16, 0, k, 4, 16);
        return k;
    }

    @Test
    public void offlineActivatedTokenGivesResponseOnlyAndSignatureCodes() throws Exception {
        ActivationData token = new ActivationData(TEMPLATE).activate(SERIAL, "12345678", PASSWORD);
        assertTrue(token.isValid());
        assertEquals(SERIAL, token.getSerialNumber());
        // The reference key is derived from the same serial and activation code the token was
        // activated with.
        byte[] seed = ActivationData.codeKey(SERIAL, "12345678");

        // Response-only: the counter advances with each code and lives in the stored vector
        LabeledPayloadException first = code(token, 1, PASSWORD, null, (byte) 0, false);
        assertEquals(0, first.getErrorCode());
        // The first code uses counter 1; after the stored vector is fed back, the second uses 2.
        assertEquals(ocra("OCRA-1:HOTP-SHA1-6:C-QN00", hmacKey(seed), 1L, ""), first.getName());
        token = stored(token, first);
        LabeledPayloadException second = code(token, 1, PASSWORD, null, (byte) 0, false);
        assertEquals(ocra("OCRA-1:HOTP-SHA1-6:C-QN00", hmacKey(seed), 2L, ""), second.getName());

        // Signature: DES CBC-MAC over one block a field: the characters' low six bits, padded
        // with '0'
        String[] fields = {"ACCOUNT1", "125.00", "REF7"};
        LabeledPayloadException signature = code(stored(token, second), 3, PASSWORD, fields, (byte) 0, false);
        byte[] blocks = new byte[24];
        // Three 8-byte blocks prefilled with 0x30; "& 63" keeps six bits, so 'R' (0x52) becomes
        // 0x12 and digits keep their ASCII value.
        java.util.Arrays.fill(blocks, (byte) 0x30);
        for (int f = 0; f < 3; f++) {
            for (int i = 0; i < fields[f].length(); i++) {
                blocks[8 * f + i] = (byte) (fields[f].charAt(i) & 63);
            }
        }
        Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
        // The first 8 seed bytes form the DES key. With a zero IV, the last cipher block is the
        // CBC-MAC.
        des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(seed, 0, 8, "DES"), new IvParameterSpec(new byte[8]));
        byte[] mac = des.doFinal(blocks);
        StringBuilder digits = new StringBuilder();
        for (int i = mac.length - 8; i < mac.length; i++) {
            int b = mac[i] & 255;
            // Each byte becomes two digits: 0xA0 comes off a high nibble of A or more, 10 off a
            // low nibble of 10 or more. 0xAB becomes 0x0B, then 0x01, giving "01". The first 8 of
            // the 16 digits are the code.
            b = b >= 0xA0 ? b - 0xA0 : b;
            b = (b & 15) >= 10 ? b - 10 : b;
            digits.append(b >> 4).append(b & 15);
        }
        assertEquals(digits.substring(0, 8), signature.getName());
    }

    @Test
    public void challengeResponseMatchesRfc6287() throws Exception {
        // The reference reproduces RFC 6287's published OCRA-1:HOTP-SHA1-6:QN08 answers
        byte[] rfcKey = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
        assertEquals("237653", ocra("OCRA-1:HOTP-SHA1-6:QN08", rfcKey, null, "00000000"));
        assertEquals("243178", ocra("OCRA-1:HOTP-SHA1-6:QN08", rfcKey, null, "11111111"));

        // Online activation data with the key wrapped under a code; the engine's HMAC key is
        // 00000000 followed by the 16-byte key
        byte[] seed = "1234567890123456".getBytes(StandardCharsets.US_ASCII);
        // The key is wrapped under "OTP42", and activation with the lower-case "otp42" still
        // unwraps it.
        String xfad = ActivationData.buildActivationData(TEMPLATE, SERIAL, seed, "OTP42");
        ActivationData token = new ActivationData(xfad).activate(null, "otp42", PASSWORD);
        // Slot 2 takes one numeric field of 4 to 8 digits, here the challenge "11111111" checked
        // against the QN08 reference.
        LabeledPayloadException response = code(token, 2, PASSWORD, new String[]{"11111111"}, (byte) 0, false);
        assertEquals(0, response.getErrorCode());
        assertEquals(ocra("OCRA-1:HOTP-SHA1-6:QN08", hmacKey(seed), null, "11111111"), response.getName());
    }

    @Test
    public void hostCodeMixesTheChallengeIntoTheRolledKeyCode() throws Exception {
        // Host-challenge token (flag 08): the key rolls to AES(key, label[0..10] + "00") and the
        // challenge digits are added mod 10 to the code's digits, which follow them
        byte[] sv = template(0x08, slot(1, 1, 2, 1, 6, 1, 0, 8, TEXT | BLOCK | DUAL, 0));
        ActivationData token = new ActivationData(sv).activate(SERIAL, "12345678", PASSWORD);
        // The output is six mixed digits followed by the six-digit code, so substring(6) takes the
        // code alone.
        NamedPayloadException host = OcraEngine.verifyOtp(token.getStaticVector(), token.getDynamicVector(), 0, 1, PASSWORD, null, false, null, "567890");
        assertEquals(0, host.getErrorCode());
        String out = host.getName();
        String code = out.substring(6);
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(ActivationData.codeKey(SERIAL, "12345678"), "AES"));
        byte[] rolled = aes.doFinal("LABEL1234500\0\0\0\0".getBytes(StandardCharsets.US_ASCII));
        assertEquals(ocra("OCRA-1:HOTP-SHA1-6:QN08", hmacKey(rolled), null, ""), code);
        for (int i = 0; i < 6; i++) {
            // Digit-wise sum mod 10: a code digit 7 under challenge digit 5 gives 12, shown as 2.
            assertEquals((code.charAt(i) - '0' + "567890".charAt(i) - '0') % 10, out.charAt(i) - '0');
        }
        // The rolled key is stored again: the next code differs
        NamedPayloadException next = OcraEngine.verifyOtp(token.getStaticVector(), host.getPayload(), 0, 1, PASSWORD, null, false, null, "567890");
        assertNotEquals(out, next.getName());
    }

    @Test
    public void pinAndSessionDataEnterTheCode() throws Exception {
        // Record type 2 takes a PIN as its question; session data changes a signature
        byte[] sv = template(0, slot(1, 2, 2, 1, 6, 1, 4, 8, TEXT | BLOCK | DUAL, 0), slot(2, 1, 0, 1, 8, 1, 0, 8, XOR, 2));
        ActivationData token = new ActivationData(sv).activate(SERIAL, "12345678", PASSWORD);
        // The PIN "1234" goes in the argument before the true flag, with no field values, and
        // serves as the numeric question in the reference below.
        LabeledPayloadException pin = OcraEngine.computeOtp(token.getStaticVector(), token.getDynamicVector(), 0, 1, PASSWORD, null, false, "1234", true, null, false, null, null, false, (byte) 0, false);
        assertEquals(0, pin.getErrorCode());
        assertEquals(ocra("OCRA-1:HOTP-SHA1-6:QN08", hmacKey(ActivationData.codeKey(SERIAL, "12345678")), null, "1234"), pin.getName());
        String[] fields = {"ACCOUNT1"};
        LabeledPayloadException plain = OcraEngine.computeOtp(token.getStaticVector(), token.getDynamicVector(), 0, 2, PASSWORD, null, false, null, false, fields, true, null, null, false, (byte) 0, false);
        // The only difference from the call above is the "session" argument, so differing codes
        // show that session data enters the MAC.
        LabeledPayloadException session = OcraEngine.computeOtp(token.getStaticVector(), token.getDynamicVector(), 0, 2, PASSWORD, null, false, null, false, fields, true, null, "session", false, (byte) 0, false);
        assertEquals(0, session.getErrorCode());
        assertNotEquals(plain.getName(), session.getName());
    }

    /**
     * Looks up a private static helper by its exact parameter types, including primitive byte, and
     * invokes it without an instance.
     */
    private static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = OcraEngine.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(null, args);
    }

    @Test
    public void workedExamplesOfTheComments() throws Exception {
        SessionRecord rec = new SessionRecord();
        // The results below are the worked examples in OcraEngine's own comments; changes to these
        // helpers must keep every assertion here passing.
        rec.details.checksumEnabled = true;
        assertEquals("12545", call("applyCheckDigit", new Class<?>[]{String.class, byte.class, SessionRecord.class}, "12345", (byte) 3, rec));

        Class<?>[] format = {SessionRecord.class, byte[].class};
        rec.flags = 2;
        byte[] words = new byte[16];
        words[7] = 0x7B;
        // 0x7B is 123, which appears as the digits 1, 2, 3 in the last nibbles of an 8-byte result
        // when flags is 2.
        assertArrayEquals(ActivationUtils.hexToBytes("0000000000000123"), (byte[]) call("formatBytes", format, rec, words));
        rec.flags = 0;
        byte[] nibbles = new byte[16];
        nibbles[0] = (byte) 0xBC;
        // With flags 0, the nibbles B and C come out as the characters '1' and '2', each reduced
        // by ten.
        assertEquals("12", new String((byte[]) call("formatBytes", format, rec, nibbles), 0, 2, StandardCharsets.US_ASCII));

        Class<?>[] suite = {SessionRecord.class, String[].class, ByteArrayOutputStream.class};
        rec.sequence = 6;
        rec.maxLengths[0] = 8;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        call("writeSuiteBlock", suite, rec, new String[]{"1234"}, bos);
        byte[] block = bos.toByteArray();
        assertEquals("OCRA-1:HOTP-SHA1-6:QN08", new String(block, 0, 23, StandardCharsets.US_ASCII));
        // Sequence 6 with a maximum length of 8 gives suite "QN08". The separator 0 follows, then
        // "1234" as hex: 1234 is 0x4D2, written left-aligned as 4D 20 00.
        assertArrayEquals(new byte[]{0, 0x4D, 0x20, 0}, ByteArrays.subBytes(block, 23, 4));
        rec.details.useTime = true;
        rec.details.timeStep = 10;
        bos.reset();
        call("writeSuiteBlock", suite, rec, new String[]{""}, bos);
        // Time steps 10 and 2 are expected to add the suite suffixes -T1M and -T32S before the
        // separator.
        assertTrue(bos.toString().startsWith("OCRA-1:HOTP-SHA1-6:QN08-T1M\0"));
        rec.details.timeStep = 2;
        bos.reset();
        call("writeSuiteBlock", suite, rec, new String[]{""}, bos);
        assertTrue(bos.toString().startsWith("OCRA-1:HOTP-SHA1-6:QN08-T32S\0"));

        SessionRecord hex = new SessionRecord();
        hex.details.xorFirst = true;
        hex.details.xorSecond = true;
        hex.details.padLow = 15;
        bos.reset();
        call("writeDataBlocks", new Class<?>[]{TicketContext.class, SessionRecord.class, byte[].class, ByteArrayOutputStream.class, String[].class}, null, hex, new byte[16], bos, new String[]{"12A"});
        // Both xor flags with padLow 15 write "12A" as hex digits and pad with F to 16 nibbles,
        // giving 8 bytes.
        assertEquals("12AFFFFFFFFFFFFF", ActivationUtils.bytesToHex(bos.toByteArray()));
    }

    @Test
    public void errorGates() {
        ActivationData token = new ActivationData(TEMPLATE).activate(SERIAL, "12345678", PASSWORD);
        // An unactivated template is refused outright.
        assertEquals(-4031, code(new ActivationData(TEMPLATE), 2, PASSWORD, null, (byte) 0, false).getErrorCode());
        // Slots 0 and 5 are both outside the template's four records.
        assertEquals(-4032, code(token, 0, PASSWORD, null, (byte) 0, false).getErrorCode());
        assertEquals(-4032, code(token, 5, PASSWORD, null, (byte) 0, false).getErrorCode());
        // Slot 4 is the inactive one (bits byte 0).
        assertEquals(-4033, code(token, 4, PASSWORD, new String[]{"1234"}, (byte) 0, false).getErrorCode());
        // Slot 2 defines one field, so two values are too many; nine digits exceed its maximum of
        // 8, and 'A' is not a digit.
        assertEquals(-4037, code(token, 2, PASSWORD, new String[]{"1234", "5678"}, (byte) 0, false).getErrorCode());
        assertEquals(-4039, code(token, 2, PASSWORD, new String[]{"123456789"}, (byte) 0, false).getErrorCode());
        assertEquals(-4044, code(token, 2, PASSWORD, new String[]{"12A4"}, (byte) 0, false).getErrorCode());
        // The empty middle field of the signature slot is refused.
        assertEquals(-4065, code(token, 3, PASSWORD, new String[]{"A", "", "B"}, (byte) 0, false).getErrorCode());
        assertEquals(-4080, code(token, 2, PASSWORD, new String[]{"1234"}, (byte) 0, true).getErrorCode());
        // The check digit gate overrides an input error
        assertEquals(-4081, code(token, 2, PASSWORD, new String[]{"123456789"}, (byte) 9, false).getErrorCode());

        // Host-challenge tokens need a challenge
        ActivationData host = new ActivationData(template(0x08, slot(1, 1, 2, 1, 6, 1, 0, 8, TEXT | BLOCK | DUAL, 0))).activate(SERIAL, "1", PASSWORD);
        assertEquals(-4064, code(host, 1, PASSWORD, null, (byte) 0, false).getErrorCode());

        // Wrong passwords count down the stored tries; a right one restores them, none left blocks
        LabeledPayloadException wrong = code(token, 2, "0000", new String[]{"1234"}, (byte) 0, false);
        assertEquals(-4021, wrong.getErrorCode());
        // The offset shows tries left: one wrong password of three leaves 2.
        assertEquals(2, wrong.getOffset());
        token = stored(token, wrong);
        LabeledPayloadException right = code(token, 2, PASSWORD, new String[]{"1234"}, (byte) 0, false);
        assertEquals(0, right.getErrorCode());
        token = stored(token, right);
        // Three wrong passwords in a row use up all three tries, after which even the right
        // password is refused with -4020.
        for (int i = 0; i < 3; i++) {
            token = stored(token, code(token, 2, "0000", new String[]{"1234"}, (byte) 0, false));
        }
        assertTrue(token.isBlocked());
        assertEquals(-4020, code(token, 2, PASSWORD, new String[]{"1234"}, (byte) 0, false).getErrorCode());
    }
}
