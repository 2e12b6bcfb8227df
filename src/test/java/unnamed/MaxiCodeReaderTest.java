/*
 * Builds a MaxiCode symbol by hand, corrupts chosen codewords, draws it as a bitmap and checks
 * that MaxiCodeReader either decodes it or throws ChecksumException. symbol() lays out the 94 data
 * codewords and adds Reed-Solomon check words to the primary block and to each interleaved
 * secondary half. It then flips the damaged codewords and maps codeword bits to grid cells through
 * the decoder's own BITNR table. image() turns that grid into pixels with every odd row offset by
 * half a module. Both tests share the same text and the PURE_BARCODE hint.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonEncoder;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;

/**
 * zxing cannot encode MaxiCode, so the symbol is built here by the standard's rules: mode 4 text in
 * code set A, Reed-Solomon check words over GF(64) (primary block, then the secondary block split
 * into even and odd halves), modules placed by zxing's own module table and drawn as offset rows.
 */
public class MaxiCodeReaderTest {

    private static final String TEXT = "MAXICODE 2024";
    private static final int MODULE = 10;
    private static final Map<DecodeHintType, Object> PURE = Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE);

    @Test
    public void decodesSymbolAndCorrectsDamagedModules() throws Exception {
        // Five wrong codewords in the primary block (its limit), and some in each secondary half.
        Result result = new MaxiCodeReader().decode(image(symbol(TEXT, 0, 3, 7, 12, 19, 20, 22, 41, 57, 90, 143)), PURE);

        assertEquals(TEXT, result.getText());
        assertEquals(BarcodeFormat.MAXICODE, result.getBarcodeFormat());
    }

    @Test(expected = ChecksumException.class)
    public void rejectsSymbolBeyondCorrection() throws Exception {
        // Six wrong codewords in the primary block: more than its ten check words can repair.
        new MaxiCodeReader().decode(image(symbol(TEXT, 1, 4, 8, 11, 15, 18)), PURE);
    }

    /** The symbol's modules, with every bit of the codewords at the damaged indexes inverted. */
    private static boolean[][] symbol(String text, int... damaged) throws Exception {
        // 94 data codewords: the first 10 feed the primary block and the remaining 84 alternate
        // between the two secondary halves, 42 each.
        int[] data = new int[94];
        Arrays.fill(data, 33); // PAD in code set A
        data[0] = 4;           // mode 4, standard symbol
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Letters map to 1-26, so 'M' becomes 13. The 13 characters fill data[1..13], which
            // spans the primary data (1-9) and the start of the secondary data (10-13).
            data[i + 1] = c >= 'A' && c <= 'Z' ? c - 'A' + 1 : c; // space and digits keep their ASCII value
        }
        // 144 = 20 primary codewords (10 data, 10 check) plus two secondary halves of 62 (42 data,
        // 20 check).
        int[] codewords = new int[144];
        // Twenty entries are copied, but encode treats only the first 10 as data and overwrites
        // the last 10 with check words.
        int[] primary = Arrays.copyOf(data, 20);
        encode(primary, 10);
        System.arraycopy(primary, 0, codewords, 0, 20);
        for (int half = 0; half < 2; half++) {
            int[] block = new int[62];
            for (int i = 0; i < 42; i++) {
                // Half 0 takes data[10], data[12], ... data[92]; half 1 takes data[11] ...
                // data[93].
                block[i] = data[10 + 2 * i + half];
            }
            encode(block, 20);
            for (int i = 0; i < 62; i++) {
                // Writing back at 20 + 2i + half interleaves the halves again, so the last
                // codeword, 20 + 122 + 1 = 143, belongs to half 1.
                codewords[20 + 2 * i + half] = block[i];
            }
        }
        for (int i : damaged) {
            // XOR with 0x3F flips all six bits, so the value stays in 0..63 and always differs
            // from the original.
            codewords[i] ^= 0x3F;
        }
        // Reading the reader's private module table by reflection makes the placement exactly
        // match what the parser reads back. A renamed field in zxing breaks this lookup.
        Field table = Class.forName("com.google.zxing.maxicode.decoder.BitMatrixParser").getDeclaredField("BITNR");
        table.setAccessible(true);
        int[][] bitnr = (int[][]) table.get(null);
        boolean[][] modules = new boolean[33][30];
        for (int y = 0; y < 33; y++) {
            for (int x = 0; x < 30; x++) {
                int bit = bitnr[y][x];
                // Bit n lives in codeword n / 6, most significant bit first: bit 13 is mask 1 << 4
                // of codeword 2. Negative table entries are left light.
                modules[y][x] = bit >= 0 && (codewords[bit / 6] & (1 << (5 - bit % 6))) != 0;
            }
        }
        return modules;
    }

    private static void encode(int[] block, int ecCount) {
        new ReedSolomonEncoder(GenericGF.MAXICODE_FIELD_64).encode(block, ecCount);
    }

    /** Draws the modules with odd rows shifted by half a module, on a white margin. */
    private static BinaryBitmap image(boolean[][] modules) {
        // Odd rows are shifted half a module right, so 30 columns need 31 module widths; the extra
        // 40 pixels give a 20-pixel margin on each side.
        int width = 31 * MODULE + 40;
        int height = 33 * MODULE + 40;
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, 0xFFFFFFFF);
        for (int y = 0; y < 33; y++) {
            for (int x = 0; x < 30; x++) {
                if (modules[y][x]) {
                    // For y = 1, x = 0 the module starts at pixel 25. The right-most odd-row
                    // module ends at 20 + 290 + 5 + 10 = 325, inside the 350-pixel width.
                    int left = 20 + x * MODULE + (y % 2) * MODULE / 2;
                    for (int py = 20 + y * MODULE; py < 20 + (y + 1) * MODULE; py++) {
                        Arrays.fill(pixels, py * width + left, py * width + left + MODULE, 0xFF000000);
                    }
                }
            }
        }
        // The pixels are only opaque black or white, so the binarizer reproduces the drawn grid.
        return new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
    }
}
