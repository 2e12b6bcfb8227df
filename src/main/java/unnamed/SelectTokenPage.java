/*
 * List page given two display strings and a single InstanceList view.
 */
package unnamed;

public final class SelectTokenPage extends ListPage {
        public SelectTokenPage() {
                super(false, "Select a DIGIPASS", "Add a DIGIPASS");
                this.addView("InstanceList");
        }
}
