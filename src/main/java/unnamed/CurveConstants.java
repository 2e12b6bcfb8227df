/*
 * Shared BigNumber constants for one and zero, made once at class load.
 */
package unnamed;

final class CurveConstants {
    static final BigNumber ONE_BN = BigNumber.valueOf(1);
    static final BigNumber ZERO = BigNumber.valueOf(0);

    private CurveConstants() {
    }
}
