/*
 * Decodes MaxiCode datawords to text by calling the zxing decoding routine through reflection. Any
 * failure, whether from the parser or from finding or calling it, comes out as a FormatException.
 */
package unnamed;

import com.google.zxing.FormatException;
import com.google.zxing.common.DecoderResult;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Turns corrected MaxiCode datawords into text. The character sets and the structured carrier
 * message of modes 2 and 3 are zxing core's, read by its package-private DecodedBitStreamParser.
 */
final class DecodedData {

    private static final String PARSER = "com.google.zxing.maxicode.decoder.DecodedBitStreamParser";

    private DecodedData() {
    }

    static DecoderResult decode(final byte[] datawords, final int mode) throws FormatException {
        try {
            final Method decode = Class.forName(PARSER).getDeclaredMethod("decode", byte[].class, int.class);
            // Without setAccessible, invoke throws IllegalAccessException on the non-public
            // method, and the catch below turns that into a FormatException.
            decode.setAccessible(true);
            // The receiver is null because the method is static.
            return (DecoderResult) decode.invoke(null, datawords, mode);
        } catch (final InvocationTargetException e) {
            // The parser's own FormatException is rethrown unchanged; any other cause is wrapped
            // in one.
            if (e.getCause() instanceof FormatException) {
                throw (FormatException) e.getCause();
            }
            throw FormatException.getFormatInstance(e.getCause());
        } catch (final ReflectiveOperationException e) {
            throw FormatException.getFormatInstance(e);
        }
    }
}
