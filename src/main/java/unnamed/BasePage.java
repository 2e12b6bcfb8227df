/*
 * ActivationSection with no additions; each constructor passes its arguments unchanged to the
 * matching super constructor.
 */
package unnamed;

/**
 * A configured page (see ActivationSection).
 */
public class BasePage extends ActivationSection {
    public BasePage() {
        super();
    }

    public BasePage(String title) {
        super(title);
    }

    public BasePage(String title, String menuTitle) {
        super(title, menuTitle);
    }
}
