/*
 * Builds elliptic-curve parameters over a binary field: it assembles a curve domain from a fixed
 * polynomial, coefficients, order and cofactor, then decodes the base point from bytes using that
 * curve.
 */
package unnamed;

final class DefaultCurveParams extends CryptoParamsBase
{
	// Curve domain with field size 208 and terms 1, 2, 83; generator given in compressed hex form
	@Override
	protected final CurveParameters createParams()
	{
		BigNumber order = new BigNumber("0101BAF95C9723C57B6C21DA2EFF2D5ED588BDD5717E212F9D", 16);
		BigNumber cofactor = BigNumber.valueOf(65096L);
		CurveDomain curve = new BinaryCurveDomain(208, 1, 2, 83, new BigNumber("0", 16), new BigNumber("00C8619ED45A62E6212E1160349E2BFA844439FAFC2A3FD1638F9E", 16), order, cofactor);
		// The same order and cofactor objects go into both the curve domain and the returned
		// parameters, and the final argument is left null.
		return new CurveParameters(curve, curve.decodePoint(ActivationUtils.hexToBytes("0289FDFBE4ABE193DF9559ECF07AC0CE78554E2784EB8C1ED1A57A")), order, cofactor, null);
	}
}
