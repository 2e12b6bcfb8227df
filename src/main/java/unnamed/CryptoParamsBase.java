/*
 * Builds curve parameters on first request and caches them. The create methods chain
 * createParameters → createDomainParameters → createParams, so a subclass overriding any one stops
 * the chain there, and reaching the end throws.
 */
package unnamed;

/**
 * Curve parameters made once, on first use. Subclasses override one of the three create methods.
 */
abstract class CryptoParamsBase {
    private CurveParameters params;

    /**
     * synchronized makes concurrent first calls build the parameters only once.
     */
    public final synchronized CurveParameters getParameters() {
        if (params == null) {
            params = createParameters();
        }
        return params;
    }

    protected CurveParameters createParameters() {
        return createDomainParameters();
    }

    protected CurveParameters createDomainParameters() {
        return createParams();
    }

    protected CurveParameters createParams() {
        throw new UnsupportedOperationException("no parameters");
    }
}
