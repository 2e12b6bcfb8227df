/*
 * Registers the prompts and errors of the extra activation data step and holds no state of its
 * own. Password and CreatePassword share the same hint text, and both Password and VerifyPassword
 * use the title Local password.
 */
package unnamed;

public final class ExtraActivationData extends ActivationSection {
    public ExtraActivationData() {
        super("Extra Activation Data");
        addField("UserIdentifier", "User identifier", "Enter your user identifier.");
        addField("Password", "Local password", "Create your DIGIPASS\u00AE local password.");
        addField("CreatePassword", "Create local password",
                "Create your DIGIPASS\u00AE local password.");
        addField("CreatePasswordConfirmation", "Confirmation password",
                "Enter your confirmation password.");
        addField("VerifyPassword", "Local password",
                "Enter your DIGIPASS\u00AE local password.");
        addError("ConfirmationPasswordIncorrect",
                "The confirmation password does not match to the password.");
        addError("UserIdentifierEmpty", "You must enter a user identifier.");
    }
}
