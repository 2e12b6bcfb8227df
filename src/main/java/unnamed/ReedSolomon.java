/*
 * Wraps zxing's ReedSolomonDecoder for one Galois field. The decoder is created once per instance
 * and reused for every decode call, and zxing's checked failure is turned into this package's
 * ReedSolomonException.
 */
package unnamed;

import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonDecoder;

/**
 * Reed-Solomon error correction over the given field, done by zxing's decoder.
 */
final class ReedSolomon {

    private final ReedSolomonDecoder decoder;

    ReedSolomon(final GenericGF field) {
        decoder = new ReedSolomonDecoder(field);
    }

    /**
     * Corrects the received codewords in place.
     *
     * @param received data codewords followed by twoS check codewords.
     * @param twoS number of check codewords.
     * @throws ReedSolomonException if the errors cannot be corrected.
     */
    void decode(final int[] received, final int twoS) throws ReedSolomonException {
        try {
            // zxing corrects the array in place. When correction fails, its exception is kept as
            // the cause of the package exception.
            decoder.decode(received, twoS);
        } catch (final com.google.zxing.common.reedsolomon.ReedSolomonException e) {
            throw new ReedSolomonException(e);
        }
    }
}
