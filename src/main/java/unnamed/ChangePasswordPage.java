package unnamed;

/**
 * Registers the old, new and confirmation password fields, with error keys for empty input,
 * too-short input and invalid characters.
 */
public final class ChangePasswordPage extends BasePage {
        public ChangePasswordPage() {
                super("Change password", "Change password");
                this.addInputField("OldPassword", "Old password", "Please enter your current DIGIPASS\u00ae local password.");
                this.addInputField("NewPassword", "New password", "Please enter your new DIGIPASS\u00ae local password.");
                this.addInputField("ConfirmationPassword", "Confirmation password", "Enter your confirmation password.");
                this.addErrorMessage("OldPasswordEmpty", "You must enter the old local password.");
                this.addErrorMessage("OldPasswordTooShort", "The old local password is too short. The minimal length is %_MinLength_%.");
                // Same key as in ActivationPage, but this text has no %_RemainingTries_%
                // placeholder.
                this.addErrorMessage("PasswordWrong", "The validation of the old local password failed.");
                this.addErrorMessage("NewPasswordCharactersInvalid", "The new password must be alphanumerical.");
                this.addErrorMessage("OldPasswordCharactersInvalid", "The old password must be alphanumerical.");
                this.addErrorMessage("NewPasswordEmpty", "You must enter a new local password.");
                this.addErrorMessage("NewPasswordTooShort", "The new local password is too short. The minimal length is %_MinLength_%.");
                this.addErrorMessage("PasswordWeak", "The new local password is weak.");
                this.addErrorMessage("ConfirmationPasswordIncorrect", "The confirmation password does not match to the password.");
        }
}
