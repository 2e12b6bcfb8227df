/*
 * Holds the option values of an activation step as plain fields with getters and setters; no
 * method reads one field to work out another. The constructor sets the defaults: enabled and
 * expanded true, timeout 60, every other flag false, title and subtitle null, and a new
 * HttpRequest. Visible, locked and warned start false and are touched only by their mark methods,
 * so once marked they stay true for the life of the object.
 */
package unnamed;

public final class ActivationOptions {
    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean value) {
        enabled = value;
    }

    public final int getTimeout() {
        return timeout;
    }

    public final void setTimeout(int value) {
        timeout = value;
    }

    public final boolean isVisible() {
        return visible;
    }

    // Always marks as visible; the argument is ignored
    public final void markVisible(boolean value) {
        visible = true;
    }

    public final String getTitle() {
        return title;
    }

    public final void setTitle(String value) {
        title = value;
    }

    public final boolean isLocked() {
        return locked;
    }

    // Always marks as locked; the argument is ignored
    public final void markLocked(boolean value) {
        locked = true;
    }

    public final String getSubtitle() {
        return subTitle;
    }

    public final void setSubtitle(String value) {
        subTitle = value;
    }

    public final boolean isCancelable() {
        return cancelable;
    }

    public final void setCancelable(boolean value) {
        cancelable = value;
    }

    public final boolean isWarned() {
        return warned;
    }

    // Always marks as warned; the argument is ignored
    public final void markWarned(boolean value) {
        warned = true;
    }

    /**
     * Returns the HttpRequest made in the constructor unless setDataSpec has replaced it, so
     * changes made through the returned object affect this instance.
     */
    public final HttpRequest getDataSpec() {
        return dataSpec;
    }

    public final void setDataSpec(HttpRequest value) {
        dataSpec = value;
    }

    public final boolean isExpanded() {
        return expanded;
    }

    public final void setExpanded(boolean value) {
        expanded = value;
    }

    public final boolean isClosed() {
        return closed;
    }

    public final void setClosed(boolean value) {
        closed = value;
    }

    private String title;
    private String subTitle;
    private boolean enabled;
    private int timeout;
    private boolean visible;
    private boolean locked;
    private boolean cancelable;
    private boolean warned;
    private boolean expanded;
    private HttpRequest dataSpec;
    private boolean closed;

    public ActivationOptions() {
        enabled = true;
        timeout = 60;
        visible = false;
        locked = false;
        cancelable = false;
        warned = false;
        expanded = true;
        // Each instance gets its own HttpRequest, so two option objects share one only if the same
        // object is passed to setDataSpec on both.
        dataSpec = new HttpRequest();
        closed = false;
    }
}
