/*
 * Represents elements of a binary extension field as BigInteger bit polynomials and does field
 * arithmetic on them. Addition and subtraction are XOR, multiplication is carry-less
 * shift-and-XOR, and inversion runs the extended Euclidean algorithm on polynomials. Every
 * operation builds a new element with the same m, k1, k2 and k3, and the private helper `of`
 * reduces products and inverses modulo the field polynomial first. add and multiply assume their
 * argument belongs to the same field; checkSameField is how a caller verifies that.
 */
package unnamed;

import java.math.BigInteger;

/**
 * An element of the binary field GF(2^m) reduced by x^m + x^k3 + x^k2 + x^k1 + 1 (k2 = k3 = 0
 * for a trinomial); bits of a BigInteger are the polynomial's coefficients.
 */
public final class BinaryFieldElement extends FieldElement {
    final int m;
    final int k1;
    final int k2;
    final int k3;
    final BigInteger x;
    private final BigInteger poly;

    BinaryFieldElement(int m, int k1, int k2, int k3, BigInteger x) {
        // Only reduced values are accepted, meaning a bit length of at most m. Arithmetic results
        // pass through `of` first, so they always meet this check.
        if (x.signum() < 0 || x.bitLength() > m) {
            throw new IllegalArgumentException("x value too large in field element");
        }
        this.m = m;
        this.k1 = k1;
        this.k2 = k2;
        this.k3 = k3;
        this.x = x;
        // poly always has bits m, k1 and 0 set. When k2 is 0 the field is a trinomial and k3 is
        // ignored; otherwise k2 and k3 add the two middle terms.
        BigInteger p = BigInteger.ZERO.setBit(m).setBit(k1).setBit(0);
        poly = k2 == 0 ? p : p.setBit(k2).setBit(k3);
    }

    /** Both elements must be binary-field elements of one field. */
    public static void checkSameField(FieldElement a, FieldElement b) {
        if (!(a instanceof BinaryFieldElement) || !(b instanceof BinaryFieldElement)) {
            throw new IllegalArgumentException("Field elements are not both instances of BinaryFieldElement");
        }
        BinaryFieldElement fa = (BinaryFieldElement) a, fb = (BinaryFieldElement) b;
        if (fa.m != fb.m || fa.k1 != fb.k1 || fa.k2 != fb.k2 || fa.k3 != fb.k3) {
            throw new IllegalArgumentException("Field elements are not elements of the same field");
        }
    }

    private BinaryFieldElement of(BigInteger v) {
        // Each pass XORs in poly, shifted so its top bit lines up with v's top bit, which clears
        // that bit. Example with m = 3 and poly = 1011: v = 10000 gives a shift of 1, so v ^ 10110
        // = 00110, which fits in 3 bits.
        while (v.bitLength() > m) {
            v = v.xor(poly.shiftLeft(v.bitLength() - 1 - m));
        }
        return new BinaryFieldElement(m, k1, k2, k3, v);
    }

    public BigNumber toBigNumber() {
        return new BigNumber(x);
    }

    public int getFieldSize() {
        return m;
    }

    public FieldElement add(FieldElement b) {
        return new BinaryFieldElement(m, k1, k2, k3, x.xor(((BinaryFieldElement) b).x));
    }

    public FieldElement subtract(FieldElement b) {
        return add(b);
    }

    public FieldElement multiply(FieldElement b) {
        BigInteger a = x, bb = ((BinaryFieldElement) b).x, r = BigInteger.ZERO;
        // For each set bit i of b, a shifted left by i is XORed in. The product can have up to
        // 2m-1 bits, which `of` then reduces.
        for (int i = 0; i < bb.bitLength(); i++) {
            if (bb.testBit(i)) {
                r = r.xor(a.shiftLeft(i));
            }
        }
        return of(r);
    }

    public FieldElement negate() {
        // In characteristic 2 every element is its own additive inverse, so this returns the same
        // object.
        return this;
    }

    public FieldElement square() {
        return multiply(this);
    }

    /** Extended Euclid over GF(2)[z]. */
    public FieldElement invert() {
        if (x.signum() == 0) {
            throw new ArithmeticException("inverse of zero");
        }
        // The loop keeps g1·x ≡ u and g2·x ≡ v modulo poly. The swap keeps u at least as long as
        // v, and each step cancels u's top bit. Once u is 1, g1 is the inverse.
        BigInteger u = x, v = poly, g1 = BigInteger.ONE, g2 = BigInteger.ZERO;
        while (!u.equals(BigInteger.ONE)) {
            int j = u.bitLength() - v.bitLength();
            if (j < 0) {
                BigInteger t = u; u = v; v = t;
                t = g1; g1 = g2; g2 = t;
                j = -j;
            }
            u = u.xor(v.shiftLeft(j));
            g1 = g1.xor(g2.shiftLeft(j));
        }
        // g1 goes through `of`, so the constructor's range check holds.
        return of(g1);
    }
}
