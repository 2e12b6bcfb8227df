package unnamed;

/**
 * BaseResult which can also hold the parsed InstanceActivationMessage.
 */
public final class ParseResult extends BaseResult {

    /**
     * ParseResult constructor.
     *
     * @param baseErrorCode Base result code.
     */
    public ParseResult(final int baseErrorCode) {
        super(baseErrorCode);
    }

    /**
     * ParseResult constructor, always using the internal exception code -4999.
     *
     * @param baseErrorCode Ignored.
     * @param throwable     A throwable.
     */
    public ParseResult(final int baseErrorCode, final Throwable throwable) {
        // The passed code is replaced by -4999; resource stays null.
        super(-4999, throwable);
    }

    /**
     * ParseResult constructor, always using result code 0.
     *
     * @param code Ignored.
     * @param res  The resource.
     */
    public ParseResult(final int code, final InstanceActivationMessage res) {
        // The code is always 0 here, whatever code holds; null res is accepted.
        super(0);
        resource = res;
    }

    /**
     * Resource getter.
     *
     * @return The resource.
     */
    public InstanceActivationMessage getResource() {
        // Null for instances built with either of the first two constructors.
        return resource;
    }

    public InstanceActivationMessage getData() {
        return getResource();
    }

    public InstanceActivationMessage getMessage() {
        return getResource();
    }

    /**
     * The resource.
     */
    private InstanceActivationMessage resource;

}
