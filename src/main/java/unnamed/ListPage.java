/*
 * Holds a page's enabled flag next to the title and optional menu title given to BasePage;
 * isConfigured reports whatever the constructor or setEnabled last stored.
 */
package unnamed;

/**
 * A page that the configuration can switch on or off with its enabled attribute.
 */
public class ListPage extends BasePage {
    private boolean enabled;

    public ListPage(boolean enabled, String title) {
        this(enabled, title, null);
    }

    public ListPage(boolean enabled, String title, String menuTitle) {
        super(title, menuTitle);
        this.enabled = enabled;
    }

    public final void setEnabled(boolean value) {
        enabled = value;
    }

    public final boolean isConfigured() {
        return enabled;
    }
}
