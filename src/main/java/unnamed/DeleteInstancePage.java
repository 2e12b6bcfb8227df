/*
 * Confirmation page for deleting an instance: its OK button reads Yes, Cancel reads No, and the
 * message keeps an unexpanded %_InstanceName_% token.
 */
package unnamed;

public final class DeleteInstancePage extends BasePage {
        public DeleteInstancePage() {
                super("Delete the DIGIPASS", "Delete the DIGIPASS");
                this.addLabel("ConfirmationMessage", "You are about to definitely destroy your DIGIPASS '%_InstanceName_%'. Do you confirm?");
                this.addButton("OK", "Yes");
                this.addButton("Cancel", "No");
        }
}
