/*
 * Describes a prime-field curve and builds its points. Coefficients and coordinates become
 * FieldElement.Prime values over p, and the infinity point has null coordinates. decompress
 * recovers y from x and one parity bit before handing both to PrimeCurvePoint.
 */
package unnamed;

import java.math.BigInteger;

/**
 * A curve y^2 = x^3 + ax + b over the integers modulo p (PrimeCurvePoint holds its points).
 */
public final class PrimeCurveDomain extends CurveDomain {
    private final BigNumber p;

    public PrimeCurveDomain(BigNumber p, BigNumber a, BigNumber b, BigNumber order, BigNumber cofactor) {
        super(order, cofactor);
        // p must be stored before the coefficients are converted, because fromBigInteger builds
        // each field element from p.
        this.p = p;
        coefficientA = fromBigInteger(a);
        coefficientB = fromBigInteger(b);
    }

    public BigNumber getP() {
        return p;
    }

    public FieldElement fromBigInteger(BigNumber value) {
        return new FieldElement.Prime(p, value);
    }

    /**
     * This is the bit length of p, for example 256 for a 256-bit prime.
     */
    public int getFieldSize() {
        return p.bitLength();
    }

    public EcPoint infinity() {
        return new PrimeCurvePoint(this, null, null);
    }

    EcPoint createPoint(FieldElement x, FieldElement y, boolean compressed) {
        return new PrimeCurvePoint(this, x, y, compressed);
    }

    /** y is the square root of x^3 + ax + b whose low bit is the compression bit. */
    EcPoint decompress(int yBit, BigNumber xValue) {
        FieldElement x = fromBigInteger(xValue);
        // Computes x(x² + a) + b, which equals x³ + ax + b, and takes its square root. A null root
        // means no point has this x.
        FieldElement.Prime y = ((FieldElement.Prime) x.multiply(x.square().add(coefficientA)).add(coefficientB)).sqrt();
        if (y == null) {
            throw new IllegalArgumentException("Invalid point compression");
        }
        // Picks the root with the requested parity. With p = 7 and root 2, yBit 1 gives 7 − 2 = 5.
        // A zero root stays zero, because p − 0 mod p is 0.
        if ((y.x.testBit(0) ? 1 : 0) != yBit) {
            y = (FieldElement.Prime) fromBigInteger(new BigNumber(p.subtract(y.x).mod(p)));
        }
        return new PrimeCurvePoint(this, x, y, true);
    }
}
