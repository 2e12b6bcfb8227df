/*
 * Generates and checks one-time codes for a numbered slot of an activation context. computeOtp and
 * verifyOtp both call prepareRequest first. It builds the context, unlocks it with a password or
 * an external key, checks the slot, and validates the PIN, data and session inputs. buildOtpResult
 * then seeds an 8-byte block from check-digit, time, date or counter inputs, MACs a message built
 * from the inputs into it, and formats and splits the result into two code strings. Failures come
 * back as negative status codes inside the result objects. Both public methods wipe the context
 * keys on their non-exception return paths.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * Holds only static routines. All per-call state lives in the TicketContext and SessionRecord
 * passed between methods, and code generation changes both: the context key bytes, rec.startTime
 * and rec.endTime.
 */
public final class OcraEngine implements ConfigSource {
    // Byte substitution table applied to the middle bytes of time-based codes
    private static final int[] PERMUTATION = {146, 130, 85, 35, 144, 113, 34, 99, 55, 37, 254, 255, 250, 251, 252, 253, 89, 83, 6,
            68, 121, 117, 136, 19, 100, 54, 239, 234, 235, 236, 237, 238, 52, 70, 53, 33, 87, 39, 32, 101, 119, 3, 218,
            219, 220, 221, 222, 223, 16, 120, 129, 73, 132, 1, 50, 150, 17, 2, 203, 204, 205, 206, 207, 202, 4, 36, 0,
            84, 69, 114, 135, 9, 115, 131, 188, 189, 190, 191, 186, 187, 118, 152, 18, 66, 56, 51, 148, 5, 145, 134,
            173, 174, 175, 170, 171, 172, 40, 57, 104, 71, 21, 86, 96, 23, 153, 7, 158, 159, 154, 155, 156, 157, 38, 24,
            80, 116, 147, 137, 112, 97, 49, 88, 143, 138, 139, 140, 141, 142, 22, 105, 48, 8, 67, 133, 103, 98, 149, 72,
            122, 123, 124, 125, 126, 127, 82, 102, 20, 41, 25, 151, 81, 64, 128, 65, 107, 108, 109, 110, 111, 106, 229,
            244, 163, 178, 193, 208, 233, 248, 167, 182, 92, 93, 94, 95, 90, 91, 245, 164, 179, 194, 209, 224, 249, 168,
            183, 198, 77, 78, 79, 74, 75, 76, 165, 180, 195, 210, 225, 240, 169, 184, 199, 214, 62, 63, 58, 59, 60, 61,
            181, 196, 211, 226, 241, 160, 185, 200, 215, 230, 47, 42, 43, 44, 45, 46, 197, 212, 227, 242, 161, 176, 201,
            216, 231, 246, 26, 27, 28, 29, 30, 31, 213, 228, 243, 162, 177, 192, 217, 232, 247, 166, 11, 12, 13, 14, 15,
            10};

    /**
     * Entry point for producing a code. A nonzero status from prepareRequest is returned with the
     * context id, the instance id and the offset reported by the password check. Otherwise
     * buildOtpResult builds the code. A StatusException code is passed through as the result code;
     * any other exception is logged and reported as -4999.
     */
    public static LabeledPayloadException computeOtp(byte[] activationKey, byte[] defaultKey, long timeOffset, int slot, String pbePassword, byte[] externalKey, boolean checkExternal, String pin, boolean hasPin, String[] dataValues, boolean hasData, String challenge, String sessionData, boolean appendTime, byte checkDigit, boolean verifyChecksum) {
        try {
            PreparedRequest request = prepareRequest(activationKey, defaultKey, slot, pbePassword, externalKey, checkExternal, pin, hasPin, dataValues, hasData, sessionData, appendTime, challenge, checkDigit, verifyChecksum);
            if (request.getStatus() != 0) {
                LabeledPayloadException labeledPayloadException = new LabeledPayloadException(request.getStatus(), request.context.state.id, InstanceActivationMessage.getInstanceId(request.context), request.offset, null, null);
                request.context.wipeKeys();
                return labeledPayloadException;
            }
            // isVerify is false here, which selects the generation form of the time value;
            // verifyOtp passes true.
            LabeledPayloadException result = buildOtpResult(request.context, slot, request.values, challenge, timeOffset, false, checkDigit);
            request.context.wipeKeys();
            return result;
        } catch (StatusException ex) {
            return new LabeledPayloadException(ex.getCode());
        } catch (Exception ex) {
            Logger.log("Unknown error", ex);
            return new LabeledPayloadException(-4999, ex);
        }
    }

    /**
     * Builds and unlocks the context, then validates the inputs. It returns status 0 with the
     * processed values, or a negative code with null values. As a side effect it writes the
     * decrypted record key into the context's selected key array, so buildOtpResult must be given
     * this same context. The order matters: final state, slot range, activity and the challenge
     * are checked before the password, and input checks run only after a successful unlock.
     */
    private static PreparedRequest prepareRequest(byte[] activationKey, byte[] defaultKey, int slot, String pbePassword, byte[] externalKey, boolean checkExternal, String pin, boolean hasPin, String[] dataValues, boolean hasData, String sessionData, boolean appendTime, String challenge, byte checkDigit, boolean verifyChecksum) throws StatusException {
        TicketContext ctx;
        // With an external key, the context is built and unlocked with that key, and the password
        // path further down is skipped.
        if (checkExternal) {
            ctx = InstanceActivationMessage.createContextWithKey(activationKey, defaultKey, externalKey);
            // -4031 when the context has not reached its final state; no key has been unlocked
            // yet.
            if (!ctx.isFinalState()) {
                return new PreparedRequest(-4031, ctx, null, 0);
            }
            CryptoEngine.unlockWithKey(ctx, null, null, externalKey, null);
        } else {
            ctx = InstanceActivationMessage.createContext(activationKey, defaultKey);
            if (!ctx.isFinalState()) {
                return new PreparedRequest(-4031, ctx, null, 0);
            }
        }
        // Slot 100 is accepted whatever slotCount is. Otherwise slots are numbered from 1 to
        // slotCount, so slot 0 or a slot past the count gives -4032. Example: with slotCount 3,
        // slots 1, 2, 3 and 100 pass.
        if (slot != 100 && (slot <= 0 || slot > ctx.slotCount)) {
            return new PreparedRequest(-4032, ctx, null, 0);
        }
        SessionRecord rec = ctx.findSlot(slot);
        if (!rec.active) {
            return new PreparedRequest(-4033, ctx, null, 0);
        }
        // Time-based headers need a challenge. An empty one fails with -4064 before the password
        // is tried.
        if (ctx.header.timeBased && ActivationUtils.isEmpty(challenge)) {
            return new PreparedRequest(-4064, ctx, null, 0);
        }
        byte[] derivedKey = null;
        if (!checkExternal) {
            // The password unlock returns the derived key. Its error code and offset are passed
            // back unchanged in the failed request.
            AuthResult auth = CryptoEngine.unlockWithPassword(pbePassword, ctx, challenge);
            if (auth.getErrorCode() != 0) {
                return new PreparedRequest(auth.getErrorCode(), ctx, null, auth.getOffset());
            }
            derivedKey = auth.getKey();
        } else {
            // The first 16 bytes of the external key serve as the derived key. A shorter array
            // makes arraycopy throw, and the callers report that as -4999.
            derivedKey = new byte[16];
            System.arraycopy(externalKey, 0, derivedKey, 0, derivedKey.length);
        }
        byte[] decryptionKey = ctx.state.key;
        byte[] macKey = ctx.state.macKey;
        // This key choice must match applyHmacRound: locked slots use the alt pair, status 100 the
        // default pair, and all others the main pair. The key decrypted here is the one
        // applyHmacRound later reads.
        if (rec.locked) {
            decryptionKey = ctx.state.altKey;
            macKey = ctx.state.altMacKey;
        } else if (rec.statusCode == 100) {
            decryptionKey = ctx.state.defaultKey;
            macKey = ctx.state.defaultMacKey;
        }
        // The chosen MAC key is decrypted under derivedKey; only the first 16 bytes of the result
        // are used.
        byte[] recordKey = ActivationUtils.decrypt((byte) 3, (byte) 2, derivedKey, null, macKey).getData();
        // Overwrites the first 16 bytes of the selected key array in place, so from here on the
        // context holds the usable key. Both temporary keys are wiped right after.
        System.arraycopy(recordKey, 0, decryptionKey, 0, 16);
        ActivationUtils.wipeBytes(recordKey);
        ActivationUtils.wipeBytes(derivedKey);
        // rec.length picks the input rules. Types 2 and 3 need a PIN or data and fail with -4034
        // and -4038 respectively when neither is given.
        int recordType = rec.length;
        PreparedRequest result;
        // Input checks; the check digit checks below still apply to their outcome
        checks:
        {
            if (recordType == 2 && !hasPin && !hasData) {
                result = new PreparedRequest(-4034, ctx, null, 0);
                break checks;
            }
            if (recordType == 3 && !hasPin && !hasData) {
                result = new PreparedRequest(-4038, ctx, null, 0);
                break checks;
            }
            String[] processedValues = null;
            // A PIN becomes the single processed value. When hasData is also set, the data path
            // below replaces it, so the PIN reaches the message only without data.
            if (hasPin) {
                if (pin == null) {
                    result = new PreparedRequest(-4034, ctx, null, 0);
                    break checks;
                }
                // rec.minLengths and rec.maxLengths hold per-field minimum and maximum lengths; index 0 serves
                // both the PIN and the first data value.
                if (pin.length() < rec.minLengths[0] || pin.length() > rec.maxLengths[0]) {
                    result = new PreparedRequest(-4035, ctx, null, 0);
                    break checks;
                }
                if (!matchesCharset(rec, pin)) {
                    result = new PreparedRequest(-4044, ctx, null, 0);
                    break checks;
                }
                processedValues = new String[]{pin};
            }
            // At most rec.type data values are allowed; more gives -4037.
            if (hasData) {
                if (dataValues == null) {
                    result = new PreparedRequest(-4036, ctx, null, 0);
                    break checks;
                }
                if (dataValues.length > rec.type) {
                    result = new PreparedRequest(-4037, ctx, null, 0);
                    break checks;
                }
                // In appendTime mode each value is checked for null, for a length of at most 32000
                // and for its characters. Then all values are joined and folded by digestTo16 into
                // one 16-character value. Example: {"AB","CD"} is hashed as "ABCD". If every value
                // is empty, the processed values become null.
                if (appendTime) {
                    int totalLength = 0;
                    int i = 0;
                    while (true) {
                        if (i >= dataValues.length) {
                            break;
                        }
                        String value = dataValues[i];
                        if (value == null) {
                            result = new PreparedRequest(-4038, ctx, null, 0);
                            break checks;
                        }
                        if (value.length() > 32000) {
                            result = new PreparedRequest(-4039, ctx, null, 0);
                            break checks;
                        }
                        for (int j = 0; j < value.length(); j++) {
                            char c = value.charAt(j);
                            // Allowed characters are space, '%' through '?', 'A' to 'Z', '_' and
                            // 'a' to 'z'. Anything else, control characters included, gives -4044.
                            if (c < ' ' || ((c > ' ' && c < '%') || ((c > '?' && c < 'A') || ((c > 'Z' && c < '_') || ((c > '_' && c < 'a') || c > 'z'))))) {
                                result = new PreparedRequest(-4044, ctx, null, 0);
                                break checks;
                            }
                        }
                        totalLength += value.length();
                        i++;
                    }
                    if (totalLength != 0) {
                        StringBuffer sb = new StringBuffer();
                        for (String value : dataValues) {
                            sb.append(value);
                        }
                        processedValues = new String[]{digestTo16(sb.toString())};
                    } else {
                        processedValues = null;
                    }
                    result = new PreparedRequest(0, ctx, processedValues, 0);
                    if (result.getStatus() != 0) {
                        break checks;
                    }
                    processedValues = result.values;
                } else {
                    // Each of the rec.type positions is checked. Supplied values must meet the
                    // per-position length limits and the charset. Once a value is empty, every
                    // later supplied value must be empty too, else -4065. Example: {"12","","34"}
                    // fails at index 2.
                    processedValues = dataValues;
                    boolean lastEmpty = false;
                    for (int i2 = 0; i2 < rec.type; i2++) {
                        if (i2 < processedValues.length) {
                            String v = processedValues[i2];
                            if (v == null) {
                                result = new PreparedRequest(-4038, ctx, null, 0);
                                break checks;
                            }
                            if (v.length() < rec.minLengths[i2] || v.length() > rec.maxLengths[i2]) {
                                result = new PreparedRequest(-4039, ctx, null, 0);
                                break checks;
                            }
                            if (!matchesCharset(rec, v)) {
                                result = new PreparedRequest(-4044, ctx, null, 0);
                                break checks;
                            }
                            if (lastEmpty && !ActivationUtils.isEmpty(v)) {
                                result = new PreparedRequest(-4065, ctx, null, 0);
                                break checks;
                            }
                            lastEmpty = ActivationUtils.isEmpty(v);
                        } else if (rec.minLengths[i2] > 0) {
                            result = new PreparedRequest(-4037, ctx, null, 0);
                            break checks;
                        }
                    }
                }
            }
            // Session data over 1024 characters gives -4045. Otherwise its upper-case form,
            // followed by the first processed value if there is one, is folded by digestTo16. That
            // single value replaces all processed values.
            if (sessionData != null) {
                if (sessionData.length() > 1024) {
                    result = new PreparedRequest(-4045, ctx, null, 0);
                } else {
                    StringBuffer sb2 = new StringBuffer();
                    sb2.append(sessionData.toUpperCase());
                    if (!(processedValues == null || processedValues.length == 0)) {
                        sb2.append(processedValues[0]);
                    }
                    String[] processedValues2 = {digestTo16(sb2.toString())};
                    result = new PreparedRequest(0, ctx, processedValues2, 0);
                }
                if (result.getStatus() != 0) {
                    break checks;
                }
                processedValues = result.values;
            }
            result = new PreparedRequest(0, ctx, processedValues, 0);
        }
        // -4080 when a checksum is requested on a slot whose details have checksums off. -4081
        // when the check digit is outside 0 to 7, the range the checksum step adds to its digit
        // sum.
        if (verifyChecksum && !rec.details.checksumEnabled) {
            return new PreparedRequest(-4080, ctx, null, 0);
        }
        if (checkDigit < 0 || checkDigit > 7) {
            return new PreparedRequest(-4081, ctx, null, 0);
        }
        return result;
    }

    /**
     * Checks every character against the alphabet chosen by the slot details; an empty string
     * passes. Outside text mode the input is upper-cased first, so lower-case letters pass
     * wherever their upper-case forms do. Text mode allows digits only, or digits and letters of
     * both cases when alphabet is 1. Non-block mode with an alphabet other than 1 and 2 allows 0-9
     * and A-F. The remaining modes allow '%' to '?', 'A' to 'Z' and '_'.
     */
    private static boolean matchesCharset(SessionRecord rec, String input) {
        Details details = rec.details;
        if (!details.textMode) {
            input = input.toUpperCase();
        }
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            boolean invalid;
            if (details.textMode) {
                if (details.alphabet == 1) {
                    invalid = (c < '0' || c > '9') && (c < 'A' || c > 'Z') && (c < 'a' || c > 'z');
                } else {
                    invalid = c < '0' || c > '9';
                }
            } else if (!details.blockMode && details.alphabet != 1 && details.alphabet != 2) {
                invalid = (c < '0' || c > '9') && (c < 'A' || c > 'F');
            } else {
                invalid = (c < '%' || c > '?') && (c < 'A' || c > 'Z') && c != '_';
            }
            if (invalid) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hashes the string with digest type 3 and folds the result. Bytes 16 to 31 are XORed into 0
     * to 15, then 8 to 15 into 0 to 7, and the first 16 hex characters are returned. The first
     * fold reads index 31, so the digest must be at least 32 bytes long. getBytes uses the
     * platform default charset.
     */
    private static String digestTo16(String source) {
        byte[] result = ActivationUtils.computeDigest((byte) 3, source.getBytes()).getData();
        xorInto(result, result, 16, 16);
        xorInto(result, result, 8, 8);
        return ActivationUtils.bytesToHex(result).substring(0, 16);
    }

    /**
     * XORs length bytes of source, starting at offset, into target from index 0. digestTo16 passes
     * the same array as both arguments; its read and write ranges never overlap, so the result
     * does not depend on the loop order.
     */
    private static void xorInto(byte[] target, byte[] source, int offset, int length) {
        for (int i = 0; i < length; i++) {
            target[i] = (byte) (target[i] ^ source[i + offset]);
        }
    }

    /**
     * Builds the code in fixed stages. It optionally rotates the key, then seeds a 16-byte block
     * from the check digit, time value, date fields or counter and time step. One MAC over the
     * message from buildMessage follows, then folding, formatting, check digits and splitting into
     * the two result strings. isVerify is used only for computeTimeValue.
     */
    private static LabeledPayloadException buildOtpResult(TicketContext ctx, int slot, String[] sessionData, String challenge, long timeOffset, boolean isVerify, byte checkDigit) {
        byte[] input;
        SessionRecord rec = ctx.findSlot(slot);
        // Rotates the key for unlocked slots whose status is neither 1 nor 100, when the header
        // has a counter or is time based. The first 16 key bytes are replaced by a digest of key,
        // serial and label in the counter case. In the time case they are replaced by the label
        // prefix and two-digit counter encrypted under the key.
        if (!rec.locked && rec.statusCode != 1 && rec.statusCode != 100 && (ctx.header.hasCounter || ctx.header.timeBased)) {
            if (!ctx.header.timeBased) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                bos.write(ctx.state.key, 0, 16);
                // The serial must have at least 10 bytes and the label at least 12, or
                // ByteArrayOutputStream.write throws IndexOutOfBoundsException.
                bos.write(ctx.header.serial.getBytes(), 0, 10);
                bos.write(rec.label.getBytes(), 0, 12);
                byte[] buf = bos.toByteArray();
                byte[] hashData = ActivationUtils.computeDigest((byte) 3, buf).getData();
                bos.reset();
                ActivationUtils.wipeBytes(buf);
                input = hashData;
            } else {
                StringBuffer kb = new StringBuffer();
                kb.append(rec.label.substring(0, 10));
                byte count = ctx.state.counter;
                // Counters below 10 get a leading zero. Example: label "ABCDEFGHIJKL" with counter
                // 7 gives the text "ABCDEFGHIJ07".
                if (count < 10) {
                    kb.append('0');
                }
                kb.append(count);
                byte[] kb2 = kb.toString().getBytes();
                input = TicketContext.encryptWithKey(ctx.state.key, kb2);
            }
            // The digest or ciphertext must be at least 16 bytes long to refill the key.
            System.arraycopy(input, 0, ctx.state.key, 0, 16);
            ActivationUtils.wipeBytes(input);
        }
        // A null time value leaves block[4..7] untouched in the XOR step below.
        byte[] encTime = TicketContext.computeTimeValue(ctx, rec, challenge, isVerify);
        byte[] block = new byte[16];
        Details details = rec.details;
        // With checksums on, an 8-byte block holding the check digit in its last byte is MACed
        // into block.
        if (details.checksumEnabled) {
            byte[] cd = new byte[8];
            cd[7] = checkDigit;
            applyHmacRound(ctx, rec, block, cd, true);
        }
        // The first four bytes of the time value are XORed into block[4..7].
        if (encTime != null) {
            byte[] secondWord = new byte[4];
            System.arraycopy(block, 4, secondWord, 0, 4);
            xorInto(secondWord, encTime, 0, 4);
            System.arraycopy(secondWord, 0, block, 4, 4);
        }
        // Current epoch seconds shifted by the caller's timeOffset. Every time step and date field
        // below is taken from this value.
        long now = (System.currentTimeMillis() / 1000) + timeOffset;
        // When time inputs go into the tail, the first 8 bytes of block are encrypted in place
        // here, before the date fields can replace block[4..7].
        if (details.hmacRound && details.useTime && details.timeTail) {
            byte[] head = new byte[8];
            System.arraycopy(block, 0, head, 0, head.length);
            applyHmacRound(ctx, rec, block, head, true);
        }
        byte digit = 0;
        if (details.timeBased) {
            byte[] tv = new byte[8];
            if (details.timeBased) {
                // BCD encoded GMT date and time, the last byte counts 36 second steps within the hour
                Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                c.setTime(new Date(1000 * now));
                // Years since 1900. Values above 99 spill into the high nibble of the BCD byte,
                // for example 124 becomes 0xC4.
                int yy = c.get(Calendar.YEAR) - 1900;
                int mm = c.get(Calendar.MONTH) + 1;
                int dd = c.get(Calendar.DAY_OF_MONTH);
                int hh = c.get(Calendar.HOUR_OF_DAY);
                // Example: minute 25, second 40 gives (25*60+40)/36 = 42, stored as BCD 0x42. The
                // step runs from 0 to 99 within an hour.
                int ss = ((c.get(Calendar.MINUTE) * 60) + c.get(Calendar.SECOND)) / 36;
                tv[3] = (byte) (((yy / 10) << 4) + (yy % 10));
                tv[4] = (byte) (((mm / 10) << 4) + (mm % 10));
                tv[5] = (byte) (((dd / 10) << 4) + (dd % 10));
                tv[6] = (byte) (((hh / 10) << 4) + (hh % 10));
                tv[7] = (byte) (((ss / 10) << 4) + (ss % 10));
            }
            // timeTail replaces block[4..7] with month, day, hour and step. timeHead replaces
            // block[0..3], of which only tv[3] is set.
            if (details.timeTail) {
                System.arraycopy(tv, 4, block, 4, 4);
            }
            if (details.timeHead) {
                System.arraycopy(tv, 0, block, 0, 4);
            }
            // repeatLast copies block[6] into block[7]. Whatever ends up in block[7] is the digit
            // later placed into the code.
            if (details.repeatLast) {
                block[7] = block[6];
            }
            digit = block[7];
        } else {
            // The counter kept in rec.startTime is incremented with a 32-bit wrap: 4294967295
            // becomes 0. Outside text mode, the first four bytes of ByteArrays.longToBytes of it
            // are XORed into block[0..3]. The new value is stored even in text mode.
            if (details.counterEnabled) {
                long longCounter = rec.startTime + 1;
                if (longCounter == 4294967296L) {
                    longCounter = 0;
                }
                if (!details.textMode) {
                    xorInto(block, ByteArrays.longToBytes(longCounter), 0, 4);
                }
                rec.startTime = longCounter;
            }
            if (details.useTime) {
                long timeSlot = details.timeStep;
                // In dualPass, a timeStep above 7 means now/15 shifted right by timeStep mod 8.
                // Example: timeStep 9 gives now/15 >> 1, a 30-second step. Smaller values shift
                // now right by timeStep+3. The non-dualPass branch always uses the timeStep+3
                // shift.
                if (details.dualPass) {
                    if (details.timeStep > 7) {
                        timeSlot = (now / 15) >> ((int) (timeSlot % 8));
                    } else {
                        timeSlot = now >> ((int) (timeSlot + 3));
                    }
                    // The low 32 bits of the step are XORed big-endian into block[0..3] for
                    // dualPass, and into block[4..7] otherwise.
                    block[0] = (byte) (block[0] ^ ((timeSlot >> 24) & 255));
                    block[1] = (byte) (block[1] ^ ((timeSlot >> 16) & 255));
                    block[2] = (byte) (block[2] ^ ((timeSlot >> 8) & 255));
                    block[3] = (byte) (block[3] ^ (255 & timeSlot));
                } else {
                    long timeSlot2 = now >> ((int) (timeSlot + 3));
                    block[4] = (byte) (block[4] ^ ((timeSlot2 >> 24) & 255));
                    block[5] = (byte) (block[5] ^ ((timeSlot2 >> 16) & 255));
                    block[6] = (byte) (block[6] ^ ((timeSlot2 >> 8) & 255));
                    block[7] = (byte) (block[7] ^ (timeSlot2 & 255));
                    timeSlot = timeSlot2;
                }
                // The step's last decimal digit is later placed into the code where flags allow
                // it. Example: step 1234567 gives 7.
                digit = (byte) (timeSlot % 10);
            }
        }
        // One more encryption of block before the main MAC, when a time input and a message mode
        // are both on.
        if (details.hmacRound && ((details.timeHead || details.useTime || details.timeTail) && (details.blockMode || details.xorFirst || details.xorSecond))) {
            byte[] tmp = new byte[8];
            System.arraycopy(block, 0, tmp, 0, tmp.length);
            applyHmacRound(ctx, rec, block, tmp, true);
        }
        // Generation time in epoch seconds, without timeOffset.
        rec.endTime = System.currentTimeMillis() / 1000;
        HashResult hr = new HashResult(block, digit);
        // Java evaluates buildMessage before the MAC call. It reads and zeroes hr.bytes as its
        // chaining buffer, and the MAC result then lands in hr.bytes.
        applyHmacRound(ctx, rec, hr.bytes, buildMessage(ctx, rec, hr.bytes, sessionData), false);
        // swapHalves XORs the upper four bytes into the lower four.
        if (details.swapHalves) {
            hr.bytes[0] = (byte) (hr.bytes[0] ^ hr.bytes[4]);
            hr.bytes[1] = (byte) (hr.bytes[1] ^ hr.bytes[5]);
            hr.bytes[2] = (byte) (hr.bytes[2] ^ hr.bytes[6]);
            hr.bytes[3] = (byte) (hr.bytes[3] ^ hr.bytes[7]);
        }
        byte[] codeBytes = null;
        // The extra time and counter digits are written into the formatted code, except for plain
        // flags 2 slots without digitPrefix or digitSuffix, which are formatted unchanged.
        if (rec.flags != 2 || details.digitPrefix || details.digitSuffix) {
            // Time-based slots fold bytes 0-1 into 2-3 and 6-7 into 4-5, then format. For flags 2
            // the first two characters are dropped. The digit goes to position 6, and permuteBytes
            // scrambles positions 4 to 6.
            if (details.timeBased) {
                hr.bytes[2] = (byte) (hr.bytes[2] ^ hr.bytes[0]);
                hr.bytes[3] = (byte) (hr.bytes[3] ^ hr.bytes[1]);
                hr.bytes[4] = (byte) (hr.bytes[4] ^ hr.bytes[6]);
                hr.bytes[5] = (byte) (hr.bytes[5] ^ hr.bytes[7]);
                codeBytes = formatBytes(rec, hr.bytes);
                if (rec.flags == 2) {
                    System.arraycopy(codeBytes, 2, codeBytes, 0, 8);
                }
                codeBytes[6] = hr.digit;
                permuteBytes(codeBytes);
            } else {
                codeBytes = formatBytes(rec, hr.bytes);
                if (details.useTime && (rec.flags != 2 || details.digitPrefix)) {
                    int timeDigit = hr.digit;
                    // flags 1 puts the time digit in the high nibble of byte 0. flags 0 writes it
                    // as an ASCII digit, so digit 7 gives '7'. flags 2 with digitPrefix writes the
                    // first character of its decimal text.
                    if (rec.flags == 1) {
                        codeBytes[0] = (byte) ((timeDigit << 4) + (codeBytes[0] & 15));
                    } else if (rec.flags == 0) {
                        codeBytes[0] = (byte) (timeDigit + 48);
                    } else if (rec.flags == 2 && details.digitPrefix) {
                        codeBytes[0] = (byte) Integer.toString(timeDigit).charAt(0);
                    }
                }
                // The counter's last decimal digit goes into the low nibble of byte 0 for flags 1,
                // or into byte 1 as ASCII for flags 0 and 2. Example: startTime 123 gives 3.
                if (details.counterEnabled && (rec.flags != 2 || details.digitSuffix)) {
                    byte counterDigit = (byte) (rec.startTime % 10);
                    if (rec.flags == 1) {
                        codeBytes[0] = (byte) (counterDigit + (codeBytes[0] & 240));
                    } else if (rec.flags == 0) {
                        codeBytes[1] = (byte) (counterDigit + 48);
                    } else if (rec.flags == 2 && details.digitSuffix) {
                        codeBytes[1] = (byte) Integer.toString(counterDigit).charAt(0);
                    }
                }
            }
        } else {
            codeBytes = formatBytes(rec, hr.bytes);
        }
        // pair.first gets the check digit and optional checksum and becomes the name; pair.second
        // is returned as it is.
        ByteArrays pair = splitOutput(rec, codeBytes);
        String name = appendChecksum(rec, applyCheckDigit(pair.first, checkDigit, rec));
        String result = pair.second;
        return new LabeledPayloadException(0, ctx.state.id, InstanceActivationMessage.getInstanceId(ctx), 0, name, result);
    }

    /**
     * Builds the message that is MACed into the code. When xorFirst, xorSecond or blockMode is
     * set, the inputs are encoded as a suite block in text mode or as data blocks otherwise; in
     * dualPass the current 8 key bytes come first. Otherwise the message is just those 8 bytes.
     * Key is zeroed every time it is written, so it serves as the chaining buffer. Null
     * sessionData becomes one empty value.
     */
    private static byte[] buildMessage(TicketContext ctx, SessionRecord rec, byte[] key, String[] sessionData) {
        Details details = rec.details;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Equivalent to xorFirst || xorSecond || blockMode.
        boolean hasSessionData = !details.xorFirst ? details.xorSecond ? true : details.blockMode : true;
        if (hasSessionData && sessionData == null) {
            sessionData = new String[]{""};
        }
        if (hasSessionData) {
            if (details.dualPass) {
                bos.write(key, 0, 8);
                key[0] = 0;
                key[1] = 0;
                key[2] = 0;
                key[3] = 0;
                key[4] = 0;
                key[5] = 0;
                key[6] = 0;
                key[7] = 0;
            }
            if (details.textMode) {
                writeSuiteBlock(rec, sessionData, bos);
            } else {
                writeDataBlocks(ctx, rec, key, bos, sessionData);
            }
        } else {
            bos.write(key, 0, 8);
            key[0] = 0;
            key[1] = 0;
            key[2] = 0;
            key[3] = 0;
            key[4] = 0;
            key[5] = 0;
            key[6] = 0;
            key[7] = 0;
        }
        return bos.toByteArray();
    }

    /**
     * Writes a structured data input: the suite text, then a zero byte, then an optional counter
     * of four zero bytes plus longToBytes of rec.startTime, then the question padded to 128 bytes.
     * Example suite text: sequence 6, numeric, maximum length 8 and no counter gives
     * "OCRA-1:HOTP-SHA1-6:QN08".
     */
    private static void writeSuiteBlock(SessionRecord rec, String[] sessionData, ByteArrayOutputStream bos) {
        byte[] m;
        Details details = rec.details;
        StringBuffer sb = new StringBuffer();
        sb.append("OCRA-1:HOTP-SHA1-");
        sb.append(rec.sequence);
        sb.append(details.counterEnabled ? ":C-Q" : ":Q");
        sb.append(details.alphabet == 1 ? 'A' : 'N');
        byte len = rec.maxLengths[0];
        if (len < 10) {
            sb.append('0');
        }
        sb.append(len);
        if (details.useTime) {
            // Step length in seconds. A timeStep above 7 gives 15 << (timeStep mod 8), below 3
            // gives 8 << timeStep, and 3 to 7 gives 0, written as "???". Example: timeStep 10
            // gives 60 and "-T1M"; timeStep 1 gives 16 and "-T16S".
            long tmv = details.timeStep > 7 ? (long) (15 << ((int) (details.timeStep % 8))) : details.timeStep < 3 ? (long) (8 << ((int) details.timeStep)) : 0;
            String val = tmv == 0 ? "???" : tmv < 60 ? tmv + "S" : (tmv / 60) + "M";
            sb.append("-T");
            sb.append(val);
        }
        String s = sb.toString();
        bos.write(s.getBytes(), 0, s.length());
        bos.write(0);
        if (details.counterEnabled) {
            byte[] counterArray = ByteArrays.longToBytes(rec.startTime);
            for (int i = 0; i < 4; i++) {
                bos.write(0);
            }
            bos.write(counterArray, 0, counterArray.length);
        }
        String value = sessionData[0];
        // Numeric questions are turned into hex digits by BigNumber, then left-aligned in 16 zero
        // bytes. A one-character hex form gets a leading zero and an odd-length one a trailing
        // zero, so "100" becomes "1000". An empty value gives 16 zero bytes.
        if (details.alphabet == 0) {
            if (value.length() > 16) {
                m = null;
            } else if (value.length() == 0) {
                m = new byte[16];
            } else {
                String hex = new BigNumber(value, 10).toString(16).toUpperCase();
                if (hex.length() == 1) {
                    hex = "0" + hex;
                }
                if (hex.length() % 2 != 0) {
                    hex = hex + "0";
                }
                byte[] mm = ActivationUtils.hexToBytes(hex);
                m = new byte[16];
                System.arraycopy(mm, 0, m, 0, mm.length);
            }
        } else {
            // Other alphabets copy the question's raw bytes into 16 zero bytes.
            byte[] m2 = new byte[16];
            System.arraycopy(value.getBytes(), 0, m2, 0, value.length());
            m = m2;
        }
        bos.write(m, 0, m.length);
        // Pads the question field to 128 bytes in total.
        for (int i2 = 0; i2 < 128 - m.length; i2++) {
            bos.write(0);
        }
        if (details.useTime) {
            for (int i3 = 0; i3 < 4; i3++) {
                bos.write(0);
            }
            byte[] ttoUint = bos.toByteArray();
            bos.write(ttoUint, 0, 4);
        }
    }

    /**
     * Encodes each data value into 8-byte blocks. Each block is XORed into key, key is written,
     * and key is cleared, so a zero key makes the written bytes equal the encoded blocks. Empty
     * values after the first are skipped, and an empty first value is encoded as "". When a MAC
     * round applies, the last written block is finally XORed with a derived subkey.
     */
    private static void writeDataBlocks(TicketContext ctx, SessionRecord rec, byte[] key, ByteArrayOutputStream bos, String[] sessionData) {
        Details details = rec.details;
        int i = 0;
        while (i < sessionData.length) {
            String value = sessionData[i];
            if (ActivationUtils.isEmpty(value)) {
                if (i != 0) {
                    i++;
                    continue;
                }
                value = "";
            }
            String v = value.toUpperCase();
            byte[] valueBytes = new byte[32];
            byte[] leftover = new byte[8];
            // Block mode copies the upper-case text into a 32-byte buffer. Values that are not
            // last get zeroPad zero bytes. The last value is padded to a multiple of 8 with
            // (padHigh<<4)+padLow. Example: a 5-character last value gets 3 pad bytes and makes
            // one block.
            if (details.blockMode) {
                System.arraycopy(leftover, 0, valueBytes, 0, 0);
                System.arraycopy(v.getBytes(), 0, valueBytes, 0, v.length());
                int numBytes = 0 + v.length();
                int padCount;
                if (i != sessionData.length - 1) {
                    for (padCount = 0; padCount < details.zeroPad; padCount++) {
                        valueBytes[padCount + numBytes] = 0;
                    }
                } else {
                    for (padCount = 0; (padCount + numBytes) % 8 != 0; padCount++) {
                        valueBytes[padCount + numBytes] = (byte) ((details.padHigh << 4) + details.padLow);
                    }
                }
                int remainingBytes = padCount + numBytes;
                int partialBytes = remainingBytes % 8;
                // Each full 8 bytes is XORed into key and written, and the rest of the buffer is
                // shifted down by 8.
                while (remainingBytes >= 8) {
                    for (int j = 0; j < 8; j++) {
                        key[j] = (byte) (key[j] ^ valueBytes[j]);
                    }
                    for (int j = 8; j < remainingBytes; j++) {
                        valueBytes[j - 8] = valueBytes[j];
                    }
                    remainingBytes -= 8;
                    bos.write(key, 0, 8);
                    for (int j = 0; j < 8; j++) {
                        key[j] = 0;
                    }
                }
                if (partialBytes != 0) {
                    System.arraycopy(valueBytes, 0, leftover, 0, remainingBytes);
                }
            } else {
                // Packs the value into 16 bytes according to the alphabet. Alphabet 0 puts hex
                // characters two per byte, followed by pad nibbles; with padLow 0xF, "12AB" gives
                // 12 AB FF FF FF FF FF FF. Alphabet 3 right-aligns the hex after the pad nibbles,
                // giving FF FF FF FF FF FF 12 AB. Alphabets 1 and 2 keep the low six bits of each
                // character.
                if (details.xorFirst || details.xorSecond) {
                    byte[] chars = v.getBytes();
                    valueBytes = new byte[16];
                    switch ((int) details.alphabet) {
                        case 0:
                            for (int j = 0; j < chars.length; j++) {
                                valueBytes[j >> 1] = (byte) (valueBytes[j >> 1] ^ hexNibble(chars[j], j));
                            }
                            for (int j = chars.length; j < valueBytes.length; j++) {
                                valueBytes[j >> 1] = (byte) (valueBytes[j >> 1] ^ paddingByte(details, j));
                            }
                            break;
                        case 1:
                            xorMasked(valueBytes, chars, details, (byte) (details.padLow << 4));
                            break;
                        case 2:
                            xorMasked(valueBytes, chars, details, (byte) 48);
                            break;
                        case 3:
                            for (int j = 0; j < valueBytes.length - chars.length; j++) {
                                valueBytes[j >> 1] = (byte) (valueBytes[j >> 1] ^ paddingByte(details, j));
                            }
                            for (int j = valueBytes.length - chars.length; j < valueBytes.length; j++) {
                                valueBytes[j >> 1] = (byte) (valueBytes[j >> 1] ^ hexNibble(chars[j - (valueBytes.length - chars.length)], j));
                            }
                            break;
                    }
                }
                // xorFirst uses packed bytes 0 to 3 and xorSecond bytes 4 to 7. Each value makes
                // exactly one 8-byte block.
                if (details.xorFirst) {
                    key[0] = (byte) (key[0] ^ valueBytes[0]);
                    key[1] = (byte) (key[1] ^ valueBytes[1]);
                    key[2] = (byte) (key[2] ^ valueBytes[2]);
                    key[3] = (byte) (key[3] ^ valueBytes[3]);
                }
                if (details.xorSecond) {
                    key[4] = (byte) (key[4] ^ valueBytes[4]);
                    key[5] = (byte) (key[5] ^ valueBytes[5]);
                    key[6] = (byte) (key[6] ^ valueBytes[6]);
                    key[7] = (byte) (key[7] ^ valueBytes[7]);
                }
                bos.write(key, 0, 8);
                for (int j = 0; j < 8; j++) {
                    key[j] = 0;
                }
            }
            i++;
        }
        // The subkey step runs only with a MAC round, a message mode, and either the alternate or
        // double cipher or an unverified slot.
        if (details.hmacRound && (details.blockMode || details.xorFirst || details.xorSecond) && (details.altCipher || details.doubleKey || !rec.verified)) {
            // Subkey derivation: shift the encrypted zero block left by one bit, reduce with 0x1b on carry
            byte[] otherBytes = new byte[8];
            applyHmacRound(ctx, rec, otherBytes, otherBytes, false);
            byte highByte = (byte) (otherBytes[0] & 128);
            // The 8 bytes are read as one big-endian long and shifted left by one bit. The top bit
            // was saved in highByte beforehand. Example: 80 00 00 00 00 00 00 01 becomes 00 .. 00
            // 02, and with the carry the last byte turns into 0x19.
            long longValue = (((long) (otherBytes[0] & 255)) << 56) + (((long) (otherBytes[1] & 255)) << 48) + (((long) (otherBytes[2] & 255)) << 40) + (((long) (otherBytes[3] & 255)) << 32) + (((long) (otherBytes[4] & 255)) << 24) + (((long) (otherBytes[5] & 255)) << 16) + (((long) (otherBytes[6] & 255)) << 8) + (otherBytes[7] & 255) << 1;
            otherBytes[0] = (byte) ((int) (longValue >> 56));
            otherBytes[1] = (byte) ((int) (longValue >> 48));
            otherBytes[2] = (byte) ((int) (longValue >> 40));
            otherBytes[3] = (byte) ((int) (longValue >> 32));
            otherBytes[4] = (byte) ((int) (longValue >> 24));
            otherBytes[5] = (byte) ((int) (longValue >> 16));
            otherBytes[6] = (byte) ((int) (longValue >> 8));
            otherBytes[7] = (byte) ((int) longValue);
            if (highByte != 0) {
                otherBytes[7] = (byte) (otherBytes[7] ^ 27);
            }
            // The subkey is XORed into the last 8 bytes written, so the stream needs at least 8
            // bytes at this point.
            byte[] message = bos.toByteArray();
            byte[] vals = new byte[8];
            System.arraycopy(message, message.length - vals.length, vals, 0, vals.length);
            xorInto(vals, otherBytes, 0, vals.length);
            bos.reset();
            bos.write(message, 0, message.length - vals.length);
            bos.write(vals, 0, vals.length);
        }
    }

    /**
     * Maps an upper-case hex character to its value, so 'A' gives 10. Even positions put it in the
     * high nibble and odd positions in the low nibble. Example: 'B' at position 2 gives 0xB0.
     */
    private static byte hexNibble(byte b, int pos) {
        if (b > 57) {
            b -= 55;
        } else {
            b -= 48;
        }
        return (pos & 1) == 0 ? (byte) (b << 4) : b;
    }

    /**
     * Puts padLow in the high nibble at even positions and the low nibble at odd ones. Two
     * adjacent positions together give padLow in both nibbles.
     */
    private static byte paddingByte(Details details, int pos) {
        return (pos & 1) == 0 ? (byte) (details.padLow << 4) : (byte) details.padLow;
    }

    /**
     * XORs the low six bits of up to 8 source characters into target, so 'A' (0x41) contributes
     * 0x01. Sources shorter than 8 fill the remaining first 8 bytes with padHigh | padLow.
     */
    private static void xorMasked(byte[] target, byte[] source, Details details, byte padHigh) {
        for (int i = 0; i < source.length; i++) {
            target[i] = (byte) (target[i] ^ ((byte) (source[i] & 63)));
            if (i == 7) {
                return;
            }
        }
        for (int i2 = source.length; i2 < 8; i2++) {
            target[i2] = (byte) (target[i2] ^ ((byte) (padHigh | details.padLow)));
        }
    }

    /**
     * Computes an 8-byte MAC of data into target with the slot's key: alt when locked, default for
     * status 100, main otherwise. dualPass uses HMAC-SHA1. Other modes chain 8-byte blocks through
     * the selected cipher. Unless doubleKey, altCipher or dualPass is set, verified slots then get
     * a two-key step when isVerifyAlt is false; otherwise forwardOnly slots get one more single
     * encryption.
     */
    private static void applyHmacRound(TicketContext ctx, SessionRecord rec, byte[] target, byte[] data, boolean isVerifyAlt) {
        byte[] mac8;
        Details details = rec.details;
        byte[] key = ctx.state.key;
        if (rec.locked) {
            key = ctx.state.altKey;
        } else if (rec.statusCode == 100) {
            key = ctx.state.defaultKey;
        }
        if (details.dualPass) {
            // An 8-byte input puts its first four bytes at positions 4 to 7 of a zeroed 8-byte
            // message. A longer input contributes everything after its first 8 bytes.
            if (data.length == 8) {
                mac8 = new byte[8];
                System.arraycopy(data, 0, mac8, 4, 4);
            } else {
                mac8 = new byte[(data.length - 8)];
                System.arraycopy(data, 8, mac8, 0, mac8.length);
            }
            // The HMAC key is target[4..7] followed by the selected key. The key must be 16 bytes
            // long to fit the 20-byte array.
            byte[] keyAndIdx = new byte[20];
            System.arraycopy(target, 4, keyAndIdx, 0, 4);
            System.arraycopy(key, 0, keyAndIdx, 4, key.length);
            Digest digest = new SHA1Digest();
            byte[] buf = new byte[digest.getDigestSize()];
            HMac mac = new HMac(digest);
            mac.init(new KeyParameter(keyAndIdx));
            mac.update(mac8, 0, mac8.length);
            mac.doFinal(buf, 0);
            int i = 0;
            // Clears target[0..9], so target must hold at least 10 bytes. After this, bytes 0 to 3
            // stay zero and the MAC occupies 4 to 7.
            while (i < 10) {
                target[i] = 0;
                i++;
            }
            // Dynamic truncation of the HMAC result
            System.arraycopy(buf, 15 & buf[19], target, 4, 4);
            // Clearing the top bit makes the four bytes read as a non-negative 31-bit number.
            target[4] = (byte) (target[4] & Byte.MAX_VALUE);
            ActivationUtils.wipeBytes(keyAndIdx);
        } else {
            // Chained mode: target starts as the first 8 data bytes and is encrypted. It is then
            // XORed with each following 8 data bytes and encrypted again. data must be a non-empty
            // multiple of 8 bytes long. Example: 24 bytes give three encryptions and two XORs.
            System.arraycopy(data, 0, target, 0, 8);
            int startOffset = 8;
            while (startOffset <= data.length) {
                if (details.altCipher) {
                    // altCipher puts the 8 bytes in both halves of a 16-byte block, encrypts it
                    // with type 3 under the full key, and XORs the two halves of the result.
                    byte[] hashBlock = new byte[16];
                    System.arraycopy(target, 0, hashBlock, 0, 8);
                    System.arraycopy(target, 0, hashBlock, hashBlock.length / 2, 8);
                    byte[] content = ActivationUtils.encrypt((byte) 3, (byte) 2, key, null, hashBlock).getData();
                    for (int i2 = 0; i2 < 8; i2++) {
                        target[i2] = (byte) (content[i2] ^ content[i2 + 8]);
                    }
                } else {
                    // By default one single-key encryption under key[0..7]; doubleKey adds the
                    // two-key step on the same block.
                    encryptBlock(target, key);
                    if (details.doubleKey) {
                        encryptBlockDouble(target, key);
                    }
                }
                if (startOffset < data.length) {
                    xorInto(target, data, startOffset, 8);
                }
                startOffset += 8;
            }
        }
        if (details.doubleKey || details.altCipher || details.dualPass) {
            return;
        }
        if (rec.verified && !isVerifyAlt) {
            encryptBlockDouble(target, key);
        } else if (details.forwardOnly) {
            encryptBlock(target, key);
        }
    }

    /**
     * Encrypts target[0..7] in place with cipher type 1 under key[0..7], then wipes the key copy.
     */
    private static void encryptBlock(byte[] target, byte[] key) {
        byte[] encKey = ByteArrays.subBytes(key, 0, 8);
        byte[] output = ActivationUtils.encrypt((byte) 1, (byte) 2, encKey, null, ByteArrays.subBytes(target, 0, 8)).getData();
        System.arraycopy(output, 0, target, 0, output.length);
        ActivationUtils.wipeBytes(encKey);
    }

    /**
     * Decrypts target[0..7] under key[8..15], then encrypts under key[0..7], and writes the result
     * back in place. key must be at least 16 bytes long.
     */
    private static void encryptBlockDouble(byte[] target, byte[] key) {
        byte[] encKey = ByteArrays.subBytes(key, 0, 8);
        byte[] decKey = ByteArrays.subBytes(key, 8, 8);
        byte[] input = ByteArrays.subBytes(target, 0, 8);
        byte[] interData = ActivationUtils.decrypt((byte) 1, (byte) 2, decKey, null, input).getData();
        byte[] output = ActivationUtils.encrypt((byte) 1, (byte) 2, encKey, null, interData).getData();
        System.arraycopy(output, 0, target, 0, output.length);
        ActivationUtils.wipeBytes(encKey);
        ActivationUtils.wipeBytes(decKey);
    }

    /**
     * Turns the first MAC bytes into code material according to rec.flags. 0 gives 16 ASCII
     * decimal digits and changes input in place. 1 copies the raw 8 bytes. 2 converts 4-byte
     * groups into 10-digit decimals. Any other flag value returns 16 zero bytes.
     */
    private static byte[] formatBytes(SessionRecord rec, byte[] input) {
        Details details = rec.details;
        byte[] output = new byte[16];
        if (rec.flags == 0) {
            // Fold each nibble into a decimal digit
            int padder = details.timeBased ? 6 : 10;
            for (int i = 0; i < 8; i++) {
                // Nibbles from 10 to 15 are reduced by padder. Example: 0xAB becomes 0x01, that is
                // "01", with padder 10, and 0x45, that is "45", with padder 6.
                if ((input[i] & 255) >= 160) {
                    input[i] = (byte) (input[i] - (padder << 4));
                }
                if ((input[i] & 15) >= 10) {
                    input[i] = (byte) (input[i] - padder);
                }
            }
            for (int i2 = 0; i2 < 8; i2++) {
                output[i2 << 1] = (byte) (((input[i2] >> 4) & 15) + 48);
                output[(i2 << 1) + 1] = (byte) ((input[i2] & 15) + 48);
            }
        } else if (rec.flags == 2) {
            // Uses the first half of input. With the 16-byte block that is two groups, each read
            // as unsigned 32-bit and left-padded to 10 digits; then the first 4 of the 20 digits
            // are dropped. Example: group 00000001 gives "0000000001". Without digit flags, the
            // remaining 16 digits are packed two per byte by hexToBytes.
            byte[] input2 = ByteArrays.subBytes(input, 0, input.length / 2);
            if (input2.length % 4 != 0) {
                throw new IllegalArgumentException("Bytes array must be 4 bytes multiple");
            }
            String s = ActivationUtils.bytesToHex(input2);
            StringBuffer sb = new StringBuffer();
            int i3 = 0;
            while (i3 < s.length()) {
                String s1 = Long.toString(Long.parseLong(s.substring(i3, i3 + 8), 16));
                if (s1.length() < 10) {
                    for (int j = 0; j < 10 - s1.length(); j++) {
                        sb.append('0');
                    }
                }
                sb.append(s1);
                i3 += 8;
            }
            String ss = sb.toString().substring(4);
            if (details.digitSuffix || details.digitPrefix) {
                System.arraycopy(ss.getBytes(), 0, output, 0, 16);
            } else {
                output = new byte[8];
                System.arraycopy(ActivationUtils.hexToBytes(ss), 0, output, 0, 8);
            }
        } else if (rec.flags == 1) {
            System.arraycopy(input, 0, output, 0, 8);
        }
        return output;
    }

    /**
     * Runs six rounds over bytes 4 to 6. In each round every byte is replaced through PERMUTATION,
     * then the 24 bits are rotated right by one nibble across the three bytes. All other bytes
     * stay untouched.
     */
    private static void permuteBytes(byte[] output) {
        byte[] small = new byte[2];
        for (int j = 0; j < 6; j++) {
            for (int i = 0; i < 3; i++) {
                small[0] = (byte) ((output[i + 4] & 240) >> 4);
                small[1] = (byte) (output[i + 4] & 15);
                output[i + 4] = (byte) PERMUTATION[(small[0] << 4) + small[1]];
            }
            byte tmp = (byte) (output[6] & 15);
            output[6] = (byte) (((output[5] & 15) << 4) + ((output[6] & 240) >> 4));
            output[5] = (byte) (((output[4] & 15) << 4) + ((output[5] & 240) >> 4));
            output[4] = (byte) ((tmp << 4) + ((output[4] & 240) >> 4));
        }
    }

    /**
     * Cuts the formatted code to retryCount + sequence characters and splits it. flags 1 renders
     * the bytes as upper-case hex and flags 0 reads ASCII digits. When that length is under 14,
     * time-based slots take the window that ends at character 14. Example: length 8 takes
     * characters 6 to 13.
     */
    private static ByteArrays splitOutput(SessionRecord rec, byte[] data) {
        ByteArrays byteArrays;
        Details details = rec.details;
        int sequence = rec.sequence;
        int padding = rec.retryCount + sequence;
        if (rec.flags == 1) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < data.length; i++) {
                String val = Integer.toHexString(data[i] & 255);
                // Time-based slots write bytes below 0x10 as a single hex character.
                if (!details.timeBased && val.length() == 1) {
                    sb.append('0');
                }
                sb.append(val);
            }
            String ss = sb.toString().toUpperCase();
            if (details.timeBased && padding < 14) {
                ss = ss.substring(14 - padding, 14);
            } else {
                ss = ss.substring(0, padding);
            }
            byteArrays = splitString(rec, ss);
        } else if (rec.flags == 0) {
            if (details.timeBased && padding < 14) {
                byteArrays = splitString(rec, new String(data, 14 - padding, padding));
            } else {
                byteArrays = splitString(rec, new String(data, 0, padding));
            }
        } else {
            String first = null;
            String second = null;
            // flags 2 with digit flags splits the ASCII digits directly. Without them, the code is
            // cut from the hex of the packed bytes.
            if (details.digitSuffix || details.digitPrefix) {
                String binString = new String(data, 0, padding);
                if (details.timeBased) {
                    first = binString.substring(0, rec.retryCount);
                    second = binString.substring(rec.retryCount);
                } else {
                    second = binString.substring(0, rec.sequence);
                    first = binString.substring(rec.sequence);
                }
            } else {
                String ss2 = ActivationUtils.bytesToHex(data);
                // Without digit flags, the code is the last padding hex characters.
                String ss3 = ss2.substring(ss2.length() - padding);
                first = ss3.substring(0, rec.retryCount);
                second = ss3.substring(rec.retryCount);
            }
            ByteArrays b = new ByteArrays(second, first);
            byteArrays = b;
        }
        return byteArrays;
    }

    /**
     * Time-based slots split after retryCount characters, others after sequence characters. The
     * argument order differs between the two cases. Example: with "12345678", retryCount 6 and
     * sequence 2, time-based gives ("78","123456") and the other case ("12","345678").
     */
    private static ByteArrays splitString(SessionRecord rec, String ss) {
        Details details = rec.details;
        int temp = rec.retryCount;
        int sequence = rec.sequence;
        String first = null;
        String second = null;
        if (details.timeBased) {
            first = ss.substring(0, temp);
            second = ss.substring(temp);
        } else {
            second = ss.substring(0, sequence);
            first = ss.substring(sequence);
        }
        return new ByteArrays(second, first);
    }

    /**
     * Returns s unchanged unless rec.expired is set. Then it appends a digit from
     * TicketContext.computeCheckDigit. Hex codes (flags 1) are first expanded to one upper-case
     * ASCII hex character per nibble, and the result is appended in hex. Other codes pass their
     * ASCII bytes, and the result minus 48 is appended in decimal.
     */
    private static String appendChecksum(SessionRecord rec, String s) {
        if (rec.expired) {
            boolean isDecimal;
            byte[] tmpArray;
            byte[] contentArray;
            if (rec.flags != 1) {
                isDecimal = true;
            } else {
                isDecimal = false;
            }
            if (isDecimal) {
                tmpArray = s.getBytes();
            } else {
                tmpArray = ActivationUtils.hexToBytes(s);
            }
            if (isDecimal) {
                contentArray = tmpArray;
            } else {
                byte[] contentArray2 = new byte[(tmpArray.length << 1)];
                for (int i = 0; i < tmpArray.length; i++) {
                    contentArray2[(i * 2) + 1] = (byte) (tmpArray[i] & 15);
                    contentArray2[i * 2] = (byte) ((tmpArray[i] >> 4) & 15);
                }
                for (int i2 = 0; i2 < contentArray2.length; i2++) {
                    contentArray2[i2] = (byte) (contentArray2[i2] + (contentArray2[i2] > 9 ? 55 : 48));
                }
                contentArray = contentArray2;
            }
            int cd = TicketContext.computeCheckDigit(contentArray, contentArray.length, isDecimal);
            if (isDecimal) {
                s = s + (cd - 48);
            } else {
                s = s + Integer.toHexString(ByteArrays.toUnsigned((byte) cd));
            }
        }
        return s;
    }

    /**
     * With checksums on, replaces the character at index 2. The new character is the sum of all
     * other characters read as hex digits plus checkDigit, taken mod 10 for flags 0 and 2 and mod
     * 16 otherwise. Example: "12345" with checkDigit 3 gives 1+2+4+5+3 = 15, then 5, so "12545". s
     * needs at least 3 characters.
     */
    private static String applyCheckDigit(String s, byte checkDigit, SessionRecord rec) {
        if (rec.details.checksumEnabled) {
            int sum = 0;
            for (int i = 0; i < s.length(); i++) {
                if (i != 2) {
                    sum += Integer.parseInt(s.substring(i, i + 1), 16);
                }
            }
            int sum2 = sum + checkDigit;
            if (rec.flags == 0 || rec.flags == 2) {
                sum2 %= 10;
            } else {
                sum2 %= 16;
            }
            s = s.substring(0, 2) + Integer.toHexString(sum2) + s.substring(3, s.length());
        }
        return s;
    }

    /**
     * Builds a response code for a challenge. A null PIN is treated as "" and is the only input.
     * It fails with -4063 when hasUnlockedSlots is false or for slot type 5 or type 3 with more
     * than one value, and with -4064 for an empty challenge. Otherwise it builds a code in verify
     * mode and mixes the code with the decimal time value.
     */
    public static NamedPayloadException verifyOtp(byte[] serviceKey, byte[] activationKey, long timeOffset, int slot, String pbePassword, byte[] externalKey, boolean checkExternal, String pin, String challenge) {
        try {
            // hasPin is true, with no data, no session data and check digit 0, so prepareRequest
            // validates only the PIN.
            PreparedRequest request = prepareRequest(serviceKey, activationKey, slot, pbePassword, externalKey, checkExternal, pin == null ? "" : pin, true, null, false, null, false, challenge, (byte) 0, false);
            if (request.getStatus() != 0) {
                request.context.wipeKeys();
                return verifyFailure(request.getStatus(), request.context, null, request.offset);
            }
            TicketContext ctx = request.context;
            SessionRecord rec = ctx.findSlot(slot);
            if (!TicketContext.hasUnlockedSlots(ctx, rec.locked)) {
                request.context.wipeKeys();
                return verifyFailure(-4063, ctx, null, 0);
            }
            int type = TicketContext.slotType(rec);
            if (type == 5 || (type == 3 && rec.type > 1)) {
                request.context.wipeKeys();
                return verifyFailure(-4063, ctx, null, 0);
            } else if (ActivationUtils.isEmpty(challenge)) {
                request.context.wipeKeys();
                return verifyFailure(-4064, ctx, null, 0);
            } else {
                LabeledPayloadException res = buildOtpResult(ctx, slot, request.values, challenge, timeOffset, true, (byte) 0);
                String done = null;
                if (request.getStatus() == 0) {
                    String code = res.getName();
                    // The time value is read as a long and written in decimal. When
                    // header.padLength is nonzero it is left-padded with zeros to that length.
                    // Example: 42 with padLength 6 gives "000042".
                    String tvs = Long.toString(ByteArrays.bytesToLong(TicketContext.computeTimeValue(ctx, rec, challenge, true)));
                    if (ctx.header.padLength != 0) {
                        int padLen = ctx.header.padLength - tvs.length();
                        if (padLen > 0) {
                            for (int i = 0; i < padLen; i++) {
                                tvs = "0" + tvs;
                            }
                        }
                    }
                    // A checksum character appended by appendChecksum is left out of the mixing.
                    int codeLen = rec.expired ? code.length() - 1 : code.length();
                    String mixedDigits = "";
                    // Each time digit is added mod 10 to the code digit at the same index,
                    // wrapping around the code when the time string is longer; flags 1 reads code
                    // digits as hex. Example: code "739" and time "000042" give "739771".
                    for (int i = 0; i < tvs.length(); i++) {
                        int offset = i < codeLen ? i : i % codeLen;
                        String cdigit = code.substring(offset, offset + 1);
                        mixedDigits = mixedDigits + (((rec.flags == 1 ? Integer.parseInt(cdigit, 16) : Integer.parseInt(cdigit)) + (tvs.charAt(i) - '0')) % 10);
                    }
                    // The result is the mixed digits followed by the code without its checksum,
                    // with a new checksum over the whole string. updated flags the context as
                    // changed.
                    done = appendChecksum(rec, mixedDigits + code.substring(0, codeLen));
                    ctx.state.updated = true;
                }
                NamedPayloadException namedPayloadException = verifyFailure(request.getStatus(), ctx, done, 0);
                request.context.wipeKeys();
                return namedPayloadException;
            }
        } catch (StatusException ex) {
            return new NamedPayloadException(ex.getCode());
        } catch (Exception ex) {
            Logger.log("Unknown error", ex);
            return new NamedPayloadException(-4999, ex);
        }
    }

    /**
     * Wraps a status code, the context's ids, an offset and an optional value. It is used for
     * failures and for the successful verify result alike.
     */
    private static NamedPayloadException verifyFailure(int code, TicketContext ctx, String value, int offset) {
        return new NamedPayloadException(code, ctx.state.id, InstanceActivationMessage.getInstanceId(ctx), offset, value);
    }
}
