/*
 * Supplies fixed elliptic-curve domain parameters by overriding createDomainParameters. It builds
 * the curve domain from hex constants, then decodes the base point through that same domain. The
 * order and cofactor objects are shared by the curve domain and the returned CurveParameters, so
 * both always see identical values; the last argument is passed as null.
 */
package unnamed;

// Domain parameters of a binary curve over F(2^239)
final class CurveDomainProvider extends CryptoParamsBase {
        @Override
        protected final CurveParameters createDomainParameters() {
                BigNumber order = new BigNumber("1555555555555555555555555555553C6F2885259C31E3FCDF154624522D", 16);
                BigNumber cofactor = BigNumber.valueOf(6L);
                CurveDomain curveDomain = new BinaryCurveDomain(239, 36, new BigNumber("4230017757A767FAE42398569B746325D45313AF0766266479B75654E65F", 16), new BigNumber("5037EA654196CFF0CD82B2C14A2FCF2E3FF8775285B545722F03EACDB74B", 16), order, cofactor);
                return new CurveParameters(curveDomain, curveDomain.decodePoint(ActivationUtils.hexToBytes("0228F9D04E900069C8DC47A08534FE76D2B900B7D7EF31F5709F200C4CA205")), order, cofactor, null);
        }
}
