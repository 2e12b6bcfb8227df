package unnamed;

public final class RenameInstancePage extends BasePage {
        public RenameInstancePage() {
                super("Rename the DIGIPASS", "Rename the DIGIPASS");
                this.addInputField("RenameInstance", "Change the DIGIPASS name", "Enter the DIGIPASS name");
                // Error keys for an empty name and for a name that is already in use.
                this.addErrorMessage("InstanceNameEmpty", "You must enter a DIGIPASS name.");
                this.addErrorMessage("InstanceNameAlreadyUsed", "The DIGIPASS name you entered is already used.");
        }
}
