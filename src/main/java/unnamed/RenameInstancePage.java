/*
 * Page with one field for the instance name and two errors: one for an empty name and one for a
 * name already in use.
 */
package unnamed;

public final class RenameInstancePage extends BasePage {
        public RenameInstancePage() {
                super("Rename the DIGIPASS", "Rename the DIGIPASS");
                this.addField("RenameInstance", "Change the DIGIPASS name", "Enter the DIGIPASS name");
                this.addError("InstanceNameEmpty", "You must enter a DIGIPASS name.");
                this.addError("InstanceNameAlreadyUsed", "The DIGIPASS name you entered is already used.");
        }
}
