/*
 * Page that passes the same display string twice to BasePage and adds nothing else.
 */
package unnamed;

public final class AddInstancePage extends BasePage {
        public AddInstancePage() {
                super("Add a DIGIPASS instance", "Add a DIGIPASS instance");
        }
}
