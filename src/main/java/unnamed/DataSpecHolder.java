package unnamed;

/**
 * Owns one HttpRequest, created with the holder and never replaced.
 */
public final class DataSpecHolder {
    /* Methods */

    public final HttpRequest getDataSpec() {
        return dataSpec;
    }

    /* Fields */

    private HttpRequest dataSpec = new HttpRequest();
}
