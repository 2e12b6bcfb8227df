/*
 * Parses a token's static vector into a header, one SessionRecord per slot and a table of slot
 * ids. When a dynamic vector of the matching length is given, it also fills the state counter,
 * keys and slot times. dynamicVector later writes the state back in the same layout, and wipeKeys
 * clears the plain keys. The static helpers compute the values used for code generation: a
 * challenge number, a Luhn check digit and an AES block. parseTicket turns a channel message into
 * a ParseResult with a status code.
 */
package unnamed;

/**
 * An instance's token loaded for OcraEngine: the static vector (header and slot records) and the
 * dynamic vector (state). Both byte layouts are written down in ActivationData. Also reads the
 * messages of the secure channel (parseTicket).
 */
public final class TicketContext {
    /**
     * Byte sizes: the static header is 39 bytes and each slot record 43 bytes. The dynamic header
     * is 58 bytes, and each slot adds 8 bytes (a 4-byte start time and a 4-byte end time).
     */
    static final int SV_HEADER = 39, SV_SLOT = 43, DV_HEADER = 58, DV_SLOT = 8;

    public static final class Header {
        public boolean timeBased;
        public boolean hasCounter;
        public String serial;
        public int padLength;
    }

    public static final class State {
        public int id;
        public byte[] key = new byte[16];
        /**
         * macKey, altMacKey and defaultMacKey are the 16-byte fields read from and written to the
         * dynamic vector. dynamicVector can replace macKey with state.key encrypted under
         * passwordKey.
         */
        public byte[] macKey = new byte[16];
        public byte[] altKey = new byte[16];
        public byte[] altMacKey = new byte[16];
        public byte[] defaultKey = new byte[16];
        public byte[] defaultMacKey = new byte[16];
        public byte counter;
        public boolean updated;
        int triesLeft;
        byte[] check = new byte[4];
    }

    public final Header header = new Header();
    public final State state = new State();
    /**
     * Counts the slot records whose id byte is not 100; slots.length counts all of them.
     */
    public int slotCount;
    final byte[] sv;
    final SessionRecord[] slots;
    final int[] slotIds;
    final byte[] salt;
    final boolean passwordProtected;
    final int tries;
    private final boolean dynamic;
    /** The password key the stored keys are encrypted under, once known. */
    byte[] passwordKey;

    /**
     * Reads sv (and dv, which may be null for a token not yet activated).
     *
     * @throws IllegalArgumentException on a wrong version or length
     */
    TicketContext(byte[] sv, byte[] dv) {
        // The length test runs first, so sv[0] and sv[38] are only read when they exist. It then
        // requires version byte 1 and room for the slot count in byte 38. With 2 slots, sv needs
        // at least 39 + 2 * 43 = 125 bytes; extra trailing bytes are accepted.
        if (sv == null || sv.length < SV_HEADER || sv[0] != 1 || sv.length < SV_HEADER + (sv[38] & 255) * SV_SLOT) {
            throw new IllegalArgumentException("static vector");
        }
        // Cloned so that later changes to the caller's array do not affect the stored vector.
        this.sv = sv.clone();
        // Header layout: serial in bytes 1 to 10, flag byte 11 (mask 8 time based, 16 counter, 64
        // password), tries in byte 20, pad length in byte 21, salt in bytes 22 to 37.
        header.serial = new String(sv, 1, 10, java.nio.charset.StandardCharsets.ISO_8859_1);
        header.timeBased = (sv[11] & 8) != 0;
        header.hasCounter = (sv[11] & 16) != 0;
        passwordProtected = (sv[11] & 64) != 0;
        tries = sv[20] & 255;
        header.padLength = sv[21] & 255;
        salt = ByteArrays.subBytes(sv, 22, 16);
        slots = new SessionRecord[sv[38] & 255];
        slotIds = new int[slots.length];
        for (int i = 0; i < slots.length; i++) {
            // Slot i starts at 39 + 43 * i, so slot 2 starts at byte 125, and the first byte of
            // each record is the slot id.
            slots[i] = readSlot(sv, SV_HEADER + i * SV_SLOT);
            slotIds[i] = sv[SV_HEADER + i * SV_SLOT] & 255;
            if (slotIds[i] != 100) {
                slotCount++;
            }
        }
        // A null dv, or one of any other length, is ignored: the token counts as not activated and
        // the state keeps its defaults. With 2 slots the length must be exactly 58 + 2 * 8 = 74.
        dynamic = dv != null && dv.length == DV_HEADER + slots.length * DV_SLOT;
        if (dynamic) {
            // Dynamic layout: id in bytes 0 to 3, counter in byte 4, tries left in byte 5, check
            // in bytes 6 to 9, then three 16-byte keys at 10, 26 and 42, then 8 bytes per slot
            // from byte 58.
            state.id = (int) ByteArrays.bytesToLong(ByteArrays.subBytes(dv, 0, 4));
            state.counter = dv[4];
            state.triesLeft = dv[5] & 255;
            System.arraycopy(dv, 6, state.check, 0, 4);
            System.arraycopy(dv, 10, state.macKey, 0, 16);
            System.arraycopy(dv, 26, state.altMacKey, 0, 16);
            System.arraycopy(dv, 42, state.defaultMacKey, 0, 16);
            for (int i = 0; i < slots.length; i++) {
                int o = DV_HEADER + i * DV_SLOT;
                slots[i].startTime = ByteArrays.bytesToLong(ByteArrays.subBytes(dv, o, 4));
                slots[i].endTime = ByteArrays.bytesToLong(ByteArrays.subBytes(dv, o + 4, 4));
            }
        }
    }

    /**
     * Slot record layout at offset o: o+1 to o+6 hold length, flags, type, sequence, retry count
     * and status code; o+7 holds status bits; o+8 and o+16 hold the 8-byte min and max tables;
     * o+24 holds a 12-character label; o+36 to o+38 hold 24 flag bits; o+39 to o+42 hold alphabet,
     * time step, zero pad and a two-nibble pad byte.
     */
    private static SessionRecord readSlot(byte[] sv, int o) {
        SessionRecord rec = new SessionRecord();
        rec.sequence = sv[o + 4];
        rec.length = sv[o + 1];
        rec.flags = sv[o + 2];
        rec.type = sv[o + 3];
        rec.retryCount = sv[o + 5];
        rec.statusCode = sv[o + 6];
        rec.active = (sv[o + 7] & 1) != 0;
        rec.verified = (sv[o + 7] & 2) != 0;
        rec.expired = (sv[o + 7] & 4) != 0;
        rec.locked = (sv[o + 7] & 8) != 0;
        System.arraycopy(sv, o + 8, rec.minLengths, 0, 8);
        System.arraycopy(sv, o + 16, rec.maxLengths, 0, 8);
        rec.label = new String(sv, o + 24, 12, java.nio.charset.StandardCharsets.ISO_8859_1);
        int bits = ((sv[o + 36] & 255) << 16) | ((sv[o + 37] & 255) << 8) | (sv[o + 38] & 255);
        Details d = rec.details;
        boolean[] b = new boolean[19];
        for (int i = 0; i < b.length; i++) {
            // Flag i is bit 23 - i of the big-endian 24-bit word. So b[0] is the top bit of byte
            // o+36 and b[18] is bit 5; the lowest five bits are not read.
            b[i] = (bits & (1 << (23 - i))) != 0;
        }
        d.textMode = b[0]; d.blockMode = b[1]; d.checksumEnabled = b[2]; d.hmacRound = b[3];
        d.useTime = b[4]; d.timeTail = b[5]; d.timeHead = b[6]; d.timeBased = b[7];
        d.repeatLast = b[8]; d.counterEnabled = b[9]; d.dualPass = b[10]; d.xorFirst = b[11];
        d.xorSecond = b[12]; d.swapHalves = b[13]; d.digitPrefix = b[14]; d.digitSuffix = b[15];
        d.altCipher = b[16]; d.doubleKey = b[17]; d.forwardOnly = b[18];
        d.alphabet = sv[o + 39];
        d.timeStep = sv[o + 40] & 255;
        d.zeroPad = sv[o + 41];
        d.padHigh = (byte) ((sv[o + 42] >> 4) & 15);
        d.padLow = (byte) (sv[o + 42] & 15);
        return rec;
    }

    /** True once the token is activated (it has a dynamic vector). */
    public boolean isFinalState() {
        return dynamic;
    }

    /** The record of a slot number; an unknown slot gives an inactive record. */
    public SessionRecord findSlot(int slot) {
        // A linear search by id, where the first record wins if ids repeat. The fallback is a new
        // record on each call, so changes made to it are not kept.
        for (int i = 0; i < slots.length; i++) {
            if (slotIds[i] == slot) {
                return slots[i];
            }
        }
        return new SessionRecord();
    }

    public void wipeKeys() {
        ActivationUtils.wipeBytes(state.key);
        ActivationUtils.wipeBytes(state.altKey);
        ActivationUtils.wipeBytes(state.defaultKey);
        ActivationUtils.wipeBytes(passwordKey);
    }

    /**
     * The dynamic vector to store: the state key, when loaded, is encrypted again under the
     * password key (it may have rolled forward), and the slots' counters and times are written.
     */
    byte[] dynamicVector() {
        if (!dynamic) {
            return null;
        }
        // Re-encryption runs only when passwordKey is set and state.key has a non-zero byte;
        // otherwise macKey is written back as it was read.
        if (passwordKey != null && !ActivationUtils.isAllZero(state.key)) {
            state.macKey = ActivationUtils.encrypt((byte) 3, (byte) 2, passwordKey, null, state.key).getData();
        }
        // The output has exactly the length the constructor accepts, so a stored vector reloads as
        // activated.
        byte[] dv = new byte[DV_HEADER + slots.length * DV_SLOT];
        System.arraycopy(ByteArrays.longToBytes(state.id), 0, dv, 0, 4);
        dv[4] = state.counter;
        dv[5] = (byte) state.triesLeft;
        System.arraycopy(state.check, 0, dv, 6, 4);
        System.arraycopy(state.macKey, 0, dv, 10, 16);
        System.arraycopy(state.altMacKey, 0, dv, 26, 16);
        System.arraycopy(state.defaultMacKey, 0, dv, 42, 16);
        for (int i = 0; i < slots.length; i++) {
            System.arraycopy(ByteArrays.longToBytes(slots[i].startTime), 0, dv, DV_HEADER + i * DV_SLOT, 4);
            System.arraycopy(ByteArrays.longToBytes(slots[i].endTime), 0, dv, DV_HEADER + i * DV_SLOT + 4, 4);
        }
        return dv;
    }

    /** AES-128 of data, zero-padded to a 16-byte block; returns 16 bytes. */
    static byte[] encryptWithKey(byte[] key, byte[] data) {
        byte[] block = new byte[16];
        // Data shorter than 16 bytes is filled with zeros, and longer data is cut to its first 16
        // bytes; only the first 16 bytes of the key are used.
        System.arraycopy(data, 0, block, 0, Math.min(16, data.length));
        return ActivationUtils.encrypt((byte) 3, (byte) 2, ByteArrays.subBytes(key, 0, 16), null, block).getData();
    }

    /**
     * For a host-challenge token (header.timeBased), the challenge's decimal value (low 32 bits)
     * as 4 bytes; otherwise null. Non-digits in the challenge are skipped.
     */
    static byte[] computeTimeValue(TicketContext ctx, SessionRecord rec, String challenge, boolean isVerify) {
        if (!ctx.header.timeBased || ActivationUtils.isEmpty(challenge)) {
            return null;
        }
        long value = 0;
        for (int i = 0; i < challenge.length(); i++) {
            char c = challenge.charAt(i);
            if (c >= '0' && c <= '9') {
                // The mask keeps the value to 32 bits at each step, so long challenges wrap
                // around; for example, "12a3" gives 123.
                value = (value * 10 + (c - '0')) & 0xFFFFFFFFL;
            }
        }
        return ByteArrays.longToBytes(value);
    }

    /**
     * Luhn check over the first length characters (ASCII digits, or hex digits when not decimal):
     * decimal returns the ASCII check digit, hex the check value 0 to 15 (Luhn mod 16).
     */
    static int computeCheckDigit(byte[] content, int length, boolean isDecimal) {
        int base = isDecimal ? 10 : 16;
        int sum = 0;
        for (int i = 0; i < length; i++) {
            // Walks back from the last character and doubles every other digit, starting with the
            // last, summing the digits of each doubled value in the base. For example, decimal
            // "12" gives 2*2 = 4 plus 1, a sum of 5 and the check digit '5'. Hex "F" gives 30,
            // folded to 1 + 14 = 15, so the check value is 1.
            int v = Character.digit((char) content[length - 1 - i], base);
            if (i % 2 == 0) {
                v *= 2;
                v = v / base + v % base;
            }
            sum += v;
        }
        int cd = (base - sum % base) % base;
        return isDecimal ? cd + '0' : cd;
    }

    /** Whether the key a slot uses (the alternate key for locked slots) is provisioned. */
    static boolean hasUnlockedSlots(TicketContext ctx, boolean locked) {
        return !ActivationUtils.isAllZero(locked ? ctx.state.altMacKey : ctx.state.macKey);
    }

    /** The record type. */
    static int slotType(SessionRecord rec) {
        return rec.length;
    }

    /** Seconds from now until epochSeconds (negative when past): the offset to the server clock. */
    public static long secondsUntil(long epochSeconds) {
        // For example, a server time 30 seconds ahead of the device clock gives 30.
        return epochSeconds - System.currentTimeMillis() / 1000;
    }

    /**
     * Reads a secure-channel message (format in InstanceActivationMessage). Codes: 0 ok, -4301
     * empty, -4302 not a message, -4303 check value wrong (altered).
     */
    public static ParseResult parseTicket(String text) {
        try {
            // Any CodedException from parsing becomes a result that carries only its code; other
            // exceptions pass through unchanged.
            return new ParseResult(0, InstanceActivationMessage.parse(text));
        } catch (CodedException e) {
            return new ParseResult(e.code);
        }
    }
}
