/*
 * Yes/No dialog: null is passed for both BasePage strings, and only a single message label is
 * added.
 */
package unnamed;

public final class EnableDialog extends BasePage {
        public EnableDialog() {
                super(null, null);
                this.addLabel("EnableMessage", "Do you want to enable your DIGIPASS+ application?");
                this.addButton("OK", "Yes");
                this.addButton("Cancel", "No");
        }
}
