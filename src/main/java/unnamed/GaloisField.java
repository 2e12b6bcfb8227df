/*
 * Gives one shared name to the zxing GenericGF field that MaxiCode error correction works in; the
 * class has no instances.
 */
package unnamed;

import com.google.zxing.common.reedsolomon.GenericGF;

/**
 * The Galois fields used by the error correction.
 */
final class GaloisField {

    /** GF(64) with primitive polynomial x^6 + x + 1, the field of MaxiCode codewords. */
    static final GenericGF MAXICODE_FIELD = GenericGF.MAXICODE_FIELD_64;

    private GaloisField() {
    }
}
