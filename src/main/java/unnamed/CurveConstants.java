package unnamed;

final class CurveConstants {
    static final BigNumber ONE_BN = BigNumber.valueOf(1);
    static final BigNumber TWO = BigNumber.valueOf(2);

    private CurveConstants() {
    }
}
