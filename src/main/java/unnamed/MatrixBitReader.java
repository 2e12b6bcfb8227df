/*
 * Turns a sampled bit matrix into codeword bytes by reaching zxing's parser through reflection.
 * The matrix given to the constructor is only read when read is called, and every reflective
 * failure comes out as a FormatException.
 */
package unnamed;

import com.google.zxing.FormatException;
import com.google.zxing.common.BitMatrix;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Reads the 144 codewords of a sampled 30x33 MaxiCode grid. The module layout of ISO/IEC 16023 is
 * held by zxing core's package-private BitMatrixParser, which does the reading here.
 */
final class MatrixBitReader {

    private static final String PARSER = "com.google.zxing.maxicode.decoder.BitMatrixParser";

    private final BitMatrix bits;

    MatrixBitReader(final BitMatrix bits) {
        this.bits = bits;
    }

    byte[] read() throws FormatException {
        try {
            final Constructor<?> constructor = Class.forName(PARSER).getDeclaredConstructor(BitMatrix.class);
            constructor.setAccessible(true);
            final Object parser = constructor.newInstance(bits);
            final Method readCodewords = parser.getClass().getDeclaredMethod("readCodewords");
            readCodewords.setAccessible(true);
            return (byte[]) readCodewords.invoke(parser);
        } catch (final ReflectiveOperationException e) {
            // Any ReflectiveOperationException becomes a FormatException carrying the cause. This
            // includes a missing class or method, and an InvocationTargetException wrapping an
            // error raised inside readCodewords.
            throw FormatException.getFormatInstance(e);
        }
    }
}
