package unnamed;

/**
 * Owns one HttpRequest, created with the holder and never replaced.
 */
public final class DataSpecHolder {
    /* Methods */

    public final HttpRequest getDataSpec() {
        return dataSpec;
    }

    public final HttpRequest getRequestTemplate() {
        return getDataSpec();
    }

    /* Fields */

    private HttpRequest dataSpec = new HttpRequest();
}
