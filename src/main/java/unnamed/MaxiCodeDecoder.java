package unnamed;

import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;

/**
 * The main class which implements MaxiCode decoding -- as opposed to locating and extracting
 * the MaxiCode from an image.
 */
public final class MaxiCodeDecoder {

    /**
     * MaxiCodeDecoder constructor.
     */
    public MaxiCodeDecoder() {
        rsDecoder = new ReedSolomon(GaloisField.MAXICODE_FIELD);
    }

    /**
     * Corrects errors in the sampled matrix and decodes it.
     * 
     * @param bits matrix of data.
     * @return DecoderResult result.
     * @throws ChecksumException if a potential result is found, but the checksum fails.
     * @throws FormatException if a MaxiCode cannot be decoded.
     */
    public DecoderResult decodeMatrix(final BitMatrix bits)
            throws ChecksumException, FormatException {
        // Codeword order depends on MatrixBitReader; the indexes below assume its layout.
        final byte[] codewords = new MatrixBitReader(bits).read();

        // Corrects the first 20 codewords (10 data, 10 check) before anything is read from them.
        correctErrors(codewords, 0, 10, 10, 0);
        // The mode is taken from the corrected first codeword, so it is read only after that
        // correction.
        final int mode = codewords[0] & 0x0F;
        final byte[] datawords;

        switch (mode) {
            case 2:
            case 3:
            case 4:
                // The next 124 codewords are split by position into two interleaved halves of 62,
                // each corrected with 20 check words.
                correctErrors(codewords, 20, 84, 40, 1);
                correctErrors(codewords, 20, 84, 40, 2);
                datawords = new byte[94];
                break;
            case 5:
                // The same 124 codewords with a different split: 68 data and 56 check, so each
                // half has 28 check words.
                correctErrors(codewords, 20, 68, 56, 1);
                correctErrors(codewords, 20, 68, 56, 2);
                datawords = new byte[78];
                break;
            default:
                // Modes other than 2 to 5 are rejected after the first correction, before any
                // further work.
                throw FormatException.getFormatInstance();
        }

        // Copies only the 10 data codewords of the first block and skips its 10 check words at
        // indexes 10 to 19.
        System.arraycopy(codewords, 0, datawords, 0, 10);
        // Copies the data that follows, 84 bytes for 94 in total or 68 bytes for 78 in total.
        System.arraycopy(codewords, 20, datawords, 10, datawords.length - 10);

        return DecodedData.decode(datawords, mode);
    }

    /**
     * This method corrects errors.
     * 
     * @param codewords codewords.
     * @param start start position.
     * @param dataCodewords data codewords.
     * @param ecCodewords error codewords.
     * @param mode 0 for all codewords, 1 for even and 2 for odd positions.
     * @throws ChecksumException if a potential result is found, but the checksum fails.
     */
    private void correctErrors(final byte[] codewords,
            final int start,
            final int dataCodewords,
            final int ecCodewords,
            final int mode) throws ChecksumException {
        final int codewordsSize = dataCodewords + ecCodewords;

        // Interleaved halves hold every second codeword, so arrays and check counts are halved.
        final int divisor = mode == 0 ? 1 : 2;

        // First read into an array of ints
        final int[] codewordsInts = new int[codewordsSize / divisor];
        for (int i = 0; i < codewordsSize; i++) {
            // Mode 1 keeps even positions and mode 2 keeps odd positions, relative to start.
            if (mode == 0 || i % 2 == (mode - 1)) {
                // The mask turns signed bytes into 0 to 255 for the field arithmetic.
                codewordsInts[i / divisor] = codewords[i + start] & 0xFF;
            }
        }
        try {
            rsDecoder.decode(codewordsInts, ecCodewords / divisor);
        } catch (final ReedSolomonException rse) {
            // Uncorrectable input is reported as zxing's ChecksumException, which matches what the
            // Reader interface declares.
            throw ChecksumException.getChecksumInstance();
        }
        // Copy back into array of bytes -- only need to worry about the bytes that
        // were data
        // We don't care about errors in the error-correction codewords
        for (int i = 0; i < dataCodewords; i++) {
            if (mode == 0 || i % 2 == (mode - 1)) {
                codewords[i + start] = (byte) codewordsInts[i / divisor];
            }
        }
    }
    
    /** The Reed-Solomon decoder. */
    private final ReedSolomon rsDecoder;
    
}
