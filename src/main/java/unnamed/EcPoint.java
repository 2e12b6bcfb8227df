/*
 * Base class for affine points on a curve domain; subclasses provide encoding and the group
 * operations. x and y are field coordinates, with x null at infinity. lazyInit fills precomp when
 * multiplier tables are needed. ensureReady is the guard to run before any code reads coordinates.
 */
package unnamed;

/**
 * A point of a curve in affine coordinates; x == null is the point at infinity.
 */
public abstract class EcPoint {
    final CurveDomain curve;
    final FieldElement x;
    final FieldElement y;
    boolean compressed;
    /** Multiplier tables, made by lazyInit. */
    Object precomp;

    protected EcPoint(CurveDomain curve, FieldElement x, FieldElement y) {
        this.curve = curve;
        this.x = x;
        this.y = y;
    }

    public abstract byte[] getEncoded();

    public abstract EcPoint add(EcPoint b);

    public abstract EcPoint twice();

    public abstract EcPoint subtract(EcPoint b);

    public abstract EcPoint negate();

    abstract void lazyInit();

    public final boolean isInfinity() {
        return x == null;
    }

    /** Coordinates are needed from here on; the point at infinity has none. */
    final void ensureReady() {
        if (isInfinity()) {
            throw new IllegalStateException("point at infinity");
        }
    }
}
