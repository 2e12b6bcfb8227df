/*
 * Holds two scan flags, both false at the start, and an HttpRequest built in the constructor; it
 * has no setter, so the request is changed only through getDataSpec.
 */
package unnamed;

public final class ScanState {
    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean value) {
        enabled = value;
    }

    public final boolean isScanned() {
        return scanned;
    }

    public final void setScanned(boolean value) {
        scanned = value;
    }

    public final HttpRequest getDataSpec() {
        return dataSpec;
    }

    private boolean enabled;
    private boolean scanned;
    private HttpRequest dataSpec;
    
    public ScanState() {
        enabled = false;
        scanned = false;
        dataSpec = new HttpRequest();
    }
}
