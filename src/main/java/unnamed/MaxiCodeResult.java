package unnamed;

import com.google.zxing.ResultPoint;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;

/**
 * Detector result which also carries a mirroring flag and two dimensions.
 */
public final class MaxiCodeResult extends DetectorResult {

    /**
     * MaxiCodeResult constructor.
     * 
     * @param matrix matrix from string.
     * @param points points.
     * @param isMirrored true if is mirrored.
     * @param mirrorWidth width of matrix.
     * @param mirrorHeight height of matrix.
     */
    public MaxiCodeResult(final BitMatrix matrix, final ResultPoint[] points,
                final boolean isMirrored, final int mirrorWidth, final int mirrorHeight) {
        // Width and height come from the caller and are not derived from the matrix.
        super(matrix, points);
        this.mirrored = isMirrored;
        this.width = mirrorWidth;
        this.height = mirrorHeight;
    }

    /**
     * This method returns height of matrix.
     *
     * @return height for matrix.
     */
    public int getHeight() {
        return height;
    }

    /**
     * This method returns width of matrix.
     *
     * @return the width for matrix.
     */
    public int getWidth() {
        return width;
    }

    /**
     * This method returns is mirrored.
     * 
     * @return true if is mirrored.
     */
    public boolean isMirrored() {
        return mirrored;
    }

    /**
     * All three are final, so a result cannot change after construction.
     */
    private final boolean mirrored;
    private final int width;
    private final int height;
    
}
