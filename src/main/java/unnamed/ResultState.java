/*
 * Holds the generated response and the host code, with flags for how they are shown. The two shown
 * flags can only go from false to true, while copyable and visible are set freely; visible starts
 * true and both strings start null.
 */
package unnamed;

public final class ResultState {
    public final String getResponse() {
        return response;
    }

    /**
     * Storing a response does not mark it shown; markResponseShown is a separate call.
     */
    public final void setResponse(String value) {
        response = value;
    }

    public final String getHostCode() {
        return hostCode;
    }

    /**
     * Likewise, storing a host code leaves hostCodeShown unchanged.
     */
    public final void setHostCode(String value) {
        hostCode = value;
    }

    public final boolean isResponseShown() {
        return responseShown;
    }

    // Always marks as shown; the argument is ignored
    public final void markResponseShown(boolean value) {
        responseShown = true;
    }

    public final boolean isHostCodeShown() {
        return hostCodeShown;
    }

    // Always marks as shown; the argument is ignored
    public final void markHostCodeShown(boolean value) {
        hostCodeShown = true;
    }

    public final boolean isCopyable() {
        return copyable;
    }

    public final void setCopyable(boolean value) {
        copyable = value;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean value) {
        visible = value;
    }

    private String response;
    private String hostCode;
    private boolean responseShown;
    private boolean hostCodeShown;
    private boolean copyable;
    private boolean visible;

    public ResultState() {
        responseShown = false;
        hostCodeShown = false;
        copyable = false;
        visible = true;
    }
}
