/*
 * BigInteger subclass that lets the curve code make BigNumber values. Wrapping goes through the
 * two's-complement byte array, which keeps both sign and magnitude.
 */
package unnamed;

import java.math.BigInteger;

/**
 * BigInteger under the name the curve classes use.
 */
public final class BigNumber extends BigInteger {
    public BigNumber(String value, int radix) {
        super(value, radix);
    }

    BigNumber(BigInteger value) {
        super(value.toByteArray());
    }

    public static BigNumber valueOf(long value) {
        return new BigNumber(BigInteger.valueOf(value));
    }
}
