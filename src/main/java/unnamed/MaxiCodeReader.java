package unnamed;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DecoderResult;

import java.util.Map;

/**
 * This implementation can detect and decode MaxiCodes in an image.
 */
public final class MaxiCodeReader implements Reader {

    /**
     * Default empty points array.
     */
    private static final ResultPoint[] NO_POINTS = new ResultPoint[0];
    
    /**
     * MaxiCodeReader constructor.
     */
    public MaxiCodeReader() {
        // One decoder is reused for every decode call on this reader.
        decoder = new MaxiCodeDecoder();
    }

    /**
     * Decodes without hints; since only pure barcodes are read, this always throws NotFoundException.
     * 
     * @param metadata image.
     * @return decoded string.
     * @throws  ChecksumException if a potential result is found, but the checksum fails.
     * @throws  FormatException if a MaxiCode cannot be decoded.
     * @throws  NotFoundException if a MaxiCode cannot be found.
     */
    @Override
    public Result decode(final BinaryBitmap metadata)
            throws ChecksumException, FormatException, NotFoundException {
        // With null hints, the check in decode(image, hints) always throws NotFoundException.
        return decode(metadata, null);
    }

    /**
     * This method returns an instance of Result holding the result encoded in the barcode. 
     * Only pure barcodes are supported, so the PURE_BARCODE hint is required.
     * 
     * @param image image.
     * @param hints  passed as a [Map] from [DecodeHintType] to any suitable object, which depends on the type of hint being passed in. 
     * @return Result Encapsulates the result of decoding a barcode within an image.
     * @throws ChecksumException if a potential result is found, but the checksum fails.
     * @throws FormatException if a cannot be decoded.
     * @throws NotFoundException if a barcode cannot be found.
     */
    @Override
    public Result decode(final BinaryBitmap image, final Map hints)
            throws ChecksumException, FormatException, NotFoundException {

        // Only pure barcode images are handled, because the grid is sampled directly from the
        // bounding box without locating the symbol.
        if (hints == null || !hints.containsKey(DecodeHintType.PURE_BARCODE)) {
            throw NotFoundException.getNotFoundInstance();
        }

        final BitMatrix bits = image.getBlackMatrix();
        // Returns null when the image has no black pixels.
        final int[] enclosingRectangle = bits.getEnclosingRectangle();

        if (enclosingRectangle == null) {
            throw NotFoundException.getNotFoundInstance();
        }

        // Now just read off the bits
        final int leftOffset = enclosingRectangle[0];
        final int topOffset = enclosingRectangle[1];
        final int boxW = enclosingRectangle[2];
        final int boxH = enclosingRectangle[3];

        // BitMatrix takes width first: 30 columns and 33 rows.
        final BitMatrix newBits = new BitMatrix(30, 33);

        // sample a 30x33 grid at module centers
        for (int y = 0; y < 33; y++) {
            // Samples the middle of each row band, for example with boxH 330, row 0 reads pixel 5
            // and row 1 reads pixel 15, offset by topOffset.
            final int iRow = topOffset + ((y * boxH + (boxH / 2)) / 33);
            for (int x = 0; x < 30; x++) {
                // odd rows are offset by half a module
                final int jField = leftOffset + ((x * boxW + (boxW / 2) + (((y & 0x01) == 1) ? (boxW / 2) : 0)) / 30);
                if (bits.get(jField, iRow)) {
                    newBits.set(x, y);
                }
            }
        }

        final DecoderResult decoderResult = decoder.decodeMatrix(newBits);
        // No point positions are reported, since the symbol is never located within the image.
        final Result result = new Result(decoderResult.getText(), decoderResult.getRawBytes(), NO_POINTS, BarcodeFormat.MAXICODE);

        final String ecLevel = decoderResult.getECLevel();
        if (ecLevel != null) {
            // The level is added only when the decoder provides one.
            result.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }

        return result;

    }

    /**
     * The reader keeps no per-image state, so there is nothing to clear.
     */
    @Override
    public void reset() {
        // do nothing
    }

    private final MaxiCodeDecoder decoder;

}
