/*
 * Defines the arithmetic of a curve's field elements, with Prime as the integers-modulo-p case.
 * Each Prime operation works on BigInteger values and reduces the result modulo p, so every
 * element stays in the range 0 to p-1 that the constructor checks. divide is built from multiply
 * and invert, and equality compares both the class and the BigNumber value.
 */
package unnamed;

import java.math.BigInteger;

/**
 * An element of a curve's field. Prime is the field of integers modulo p; BinaryFieldElement is the
 * binary field.
 */
public abstract class FieldElement {
    public abstract BigNumber toBigNumber();

    public abstract int getFieldSize();

    public abstract FieldElement add(FieldElement b);

    public abstract FieldElement subtract(FieldElement b);

    public abstract FieldElement multiply(FieldElement b);

    public abstract FieldElement negate();

    public abstract FieldElement square();

    public abstract FieldElement invert();

    public FieldElement divide(FieldElement b) {
        return multiply(b.invert());
    }

    @Override
    public boolean equals(Object o) {
        // Elements of different subclasses never compare equal; hashCode uses the same BigNumber,
        // so it agrees with equals.
        return o instanceof FieldElement && o.getClass() == getClass() && toBigNumber().equals(((FieldElement) o).toBigNumber());
    }

    @Override
    public int hashCode() {
        return toBigNumber().hashCode();
    }

    /** Integers modulo p. */
    static final class Prime extends FieldElement {
        final BigInteger p;
        final BigInteger x;

        Prime(BigInteger p, BigInteger x) {
            // Rejects values outside 0..p-1, so callers reduce first, as of does. With p 7, x 7
            // throws and x 0 is accepted.
            if (x.signum() < 0 || x.compareTo(p) >= 0) {
                throw new IllegalArgumentException("x value too large in field element");
            }
            this.p = p;
            this.x = x;
        }

        private Prime of(BigInteger v) {
            // mod always yields 0..p-1, even for a negative input: with p 7, 3 minus 5 gives -2,
            // which becomes 5.
            return new Prime(p, v.mod(p));
        }

        private static BigInteger v(FieldElement b) {
            // Casts b to Prime, so mixing in another FieldElement subclass throws
            // ClassCastException; only b's x is used, never its p.
            return ((Prime) b).x;
        }

        public BigNumber toBigNumber() {
            return new BigNumber(x);
        }

        public int getFieldSize() {
            return p.bitLength();
        }

        public FieldElement add(FieldElement b) {
            return of(x.add(v(b)));
        }

        public FieldElement subtract(FieldElement b) {
            return of(x.subtract(v(b)));
        }

        public FieldElement multiply(FieldElement b) {
            return of(x.multiply(v(b)));
        }

        public FieldElement negate() {
            return of(x.negate());
        }

        public FieldElement square() {
            return of(x.multiply(x));
        }

        public FieldElement invert() {
            // modInverse throws ArithmeticException for x 0, which has no inverse.
            return of(x.modInverse(p));
        }

        /** A square root, or null when there is none (Tonelli-Shanks). */
        Prime sqrt() {
            // Zero is its own root, and in the field of two every element is its own square.
            if (x.signum() == 0 || p.equals(BigInteger.TWO)) {
                return this;
            }
            BigInteger e = p.subtract(BigInteger.ONE).shiftRight(1);
            // Euler's criterion gives 1 only for a nonzero square. For example, with p 7 and x 3,
            // 3^3 mod 7 is 6, so null is returned.
            if (!x.modPow(e, p).equals(BigInteger.ONE)) {
                return null;
            }
            BigInteger q = p.subtract(BigInteger.ONE);
            // Writes p-1 as q times 2^s with q odd; for p 13, 12 is 3 times 4, so q is 3 and s is
            // 2.
            int s = q.getLowestSetBit();
            q = q.shiftRight(s);
            BigInteger z = BigInteger.TWO;
            while (z.modPow(e, p).equals(BigInteger.ONE)) {
                z = z.add(BigInteger.ONE);
            }
            // r starts at x^((q+1)/2) and t at x^q; the loop keeps r^2 = x*t, so r is a root once
            // t reaches 1.
            BigInteger c = z.modPow(q, p), r = x.modPow(q.add(BigInteger.ONE).shiftRight(1), p), t = x.modPow(q, p);
            while (!t.equals(BigInteger.ONE)) {
                int i = 0;
                // Finds the least i with t^(2^i) = 1; i stays below s, so the shift s-i-1 is never
                // negative.
                for (BigInteger t2 = t; !t2.equals(BigInteger.ONE); t2 = t2.multiply(t2).mod(p)) {
                    i++;
                }
                BigInteger b = c.modPow(BigInteger.ONE.shiftLeft(s - i - 1), p);
                r = r.multiply(b).mod(p);
                c = b.multiply(b).mod(p);
                t = t.multiply(c).mod(p);
                s = i;
            }
            return of(r);
        }
    }
}
