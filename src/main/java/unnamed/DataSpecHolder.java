/*
 * Wraps one HttpRequest created with the holder, and both getters return that same object.
 */
package unnamed;

public final class DataSpecHolder {
    public final HttpRequest getDataSpec() {
        return dataSpec;
    }

    public final HttpRequest getRequestTemplate() {
        return getDataSpec();
    }

    private HttpRequest dataSpec = new HttpRequest();
}
