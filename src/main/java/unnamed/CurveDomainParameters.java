/*
 * Supplies one fixed set of curve parameters through createParameters, which builds the numbers
 * from hexadecimal strings and returns a new CurveParameters each time it is called.
 */
package unnamed;

// Parameters of a binary elliptic curve over GF(2^239)
final class CurveDomainParameters extends CryptoParamsBase {
    /* Methods */

    CurveDomainParameters() {
    }

    @Override
    protected final CurveParameters createParameters() {
        BigNumber bigInteger = new BigNumber("2000000000000000000000000000000F4D42FFE1492A4993F1CAD666E447", 16);
        BigNumber bigInteger1 = BigNumber.valueOf(4L);
        BigNumber bigInteger2 = new BigNumber("32010857077C5431123A46B808906756F543423E8D27877578125778AC76", 16);
        BigNumber bigInteger3 = new BigNumber("790408F2EEDAF392B012EDEFB3392F30F4327C0CA3F31FC383C422AA8C16", 16);
        // The first big number and the value 4 go both into the curve domain and, below, into
        // CurveParameters, so the two objects hold the same values.
        CurveDomain curveDomain = new BinaryCurveDomain(239, 36, bigInteger2, bigInteger3, bigInteger, bigInteger1);

        return new CurveParameters(curveDomain,
                curveDomain.decodePoint(ActivationUtils.hexToBytes("0257927098FA932E7C0A96D3FD5B706EF7E5F5C156E16B7E7C86038552E91D")),
                bigInteger, bigInteger1, null);
    }
}
