/*
 * Defines the curve's field and coefficients, builds points and the point at infinity, and
 * rebuilds a point from its x and one compression bit. The degree m and k1 to k3 are passed to
 * every BinaryFieldElement it makes. decompress turns the curve equation into z^2 + z = beta and
 * solves that with solveQuadratic.
 */
package unnamed;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * A curve y^2 + xy = x^3 + ax^2 + b over GF(2^m) (BinaryCurvePoint holds its points).
 */
public final class BinaryCurveDomain extends CurveDomain {
    private final int m;
    private final int k1;
    private final int k2;
    private final int k3;

    public BinaryCurveDomain(int m, int k, BigNumber a, BigNumber b, BigNumber order, BigNumber cofactor) {
        this(m, k, 0, 0, a, b, order, cofactor);
    }

    public BinaryCurveDomain(int m, int k1, int k2, int k3, BigNumber a, BigNumber b, BigNumber order, BigNumber cofactor) {
        super(order, cofactor);
        this.m = m;
        this.k1 = k1;
        this.k2 = k2;
        this.k3 = k3;
        coefficientA = fromBigInteger(a);
        coefficientB = fromBigInteger(b);
    }

    public int getM() {
        return m;
    }

    public int getK1() {
        return k1;
    }

    public int getK2() {
        return k2;
    }

    public int getK3() {
        return k3;
    }

    /** A Koblitz curve: a is 0 or 1 and b is 1. */
    public boolean isBinary() {
        return coefficientA.toBigNumber().bitLength() <= 1 && coefficientB.toBigNumber().equals(BigInteger.ONE);
    }

    public FieldElement fromBigInteger(BigNumber value) {
        return new BinaryFieldElement(m, k1, k2, k3, value);
    }

    public int getFieldSize() {
        return m;
    }

    public EcPoint infinity() {
        return new BinaryCurvePoint(this, null, null);
    }

    EcPoint createPoint(FieldElement x, FieldElement y, boolean compressed) {
        return new BinaryCurvePoint(this, x, y, compressed);
    }

    /** X9.62 4.2.2: y = x z with z^2 + z = x + a + b/x^2, z's low bit the compression bit. */
    EcPoint decompress(int yBit, BigNumber xValue) {
        FieldElement x = fromBigInteger(xValue);
        FieldElement y;
        // For x = 0 the equation becomes y^2 = b, so y is the square root of b, taken as
        // b^(2^(m-1)) by squaring m-1 times. For m = 163 that is 162 squarings, and yBit plays no
        // part here.
        if (xValue.signum() == 0) {
            y = coefficientB;
            for (int i = 0; i < m - 1; i++) {
                y = y.square();
            }
        } else {
            FieldElement beta = x.add(coefficientA).add(coefficientB.multiply(x.square().invert()));
            FieldElement z = solveQuadratic(beta);
            if (z == null) {
                throw new IllegalArgumentException("Invalid point compression");
            }
            // The two roots of z^2 + z = beta differ by 1, so adding 1 flips z's low bit to match
            // yBit.
            if ((z.toBigNumber().testBit(0) ? 1 : 0) != yBit) {
                z = z.add(fromBigInteger(CurveConstants.ONE_BN));
            }
            y = x.multiply(z);
        }
        return new BinaryCurvePoint(this, x, y, true);
    }

    /** A root z of z^2 + z = beta, or null (X9.62 D.1.6). */
    private FieldElement solveQuadratic(FieldElement beta) {
        FieldElement zero = fromBigInteger(CurveConstants.ZERO);
        if (beta.equals(zero)) {
            return zero;
        }
        // Each pass uses a random t. After the loop, w is the trace of beta, and a nonzero w means
        // the equation has no root. The loop retries while z^2 + z is zero, that is while z is 0
        // or 1, which cannot be a root because beta is nonzero.
        SecureRandom random = new SecureRandom();
        FieldElement z;
        do {
            // new BigInteger(m, random) is uniform over 0 to 2^m - 1, so t always fits the m-bit
            // field.
            FieldElement t = fromBigInteger(new BigNumber(new BigInteger(m, random)));
            z = zero;
            FieldElement w = beta;
            for (int i = 1; i < m; i++) {
                FieldElement w2 = w.square();
                z = z.square().add(w2.multiply(t));
                w = w2.add(beta);
            }
            if (!w.equals(zero)) {
                return null;
            }
        } while (z.square().add(z).equals(zero));
        return z;
    }
}
