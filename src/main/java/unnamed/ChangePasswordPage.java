/*
 * Page model for changing the local password, with three fields (old, new and confirmation) and
 * nine error texts registered by key.
 */
package unnamed;

public final class ChangePasswordPage extends BasePage {
        public ChangePasswordPage() {
                super("Change password", "Change password");
                this.addField("OldPassword", "Old password", "Please enter your current DIGIPASS\u00ae local password.");
                this.addField("NewPassword", "New password", "Please enter your new DIGIPASS\u00ae local password.");
                this.addField("ConfirmationPassword", "Confirmation password", "Enter your confirmation password.");
                this.addError("OldPasswordEmpty", "You must enter the old local password.");
                // Both TooShort texts keep %_MinLength_% as literal text; no length value is
                // supplied here.
                this.addError("OldPasswordTooShort", "The old local password is too short. The minimal length is %_MinLength_%.");
                // ActivationPage registers its own text under the same PasswordWrong key, so each
                // page carries its own wording for that key.
                this.addError("PasswordWrong", "The validation of the old local password failed.");
                this.addError("NewPasswordCharactersInvalid", "The new password must be alphanumerical.");
                this.addError("OldPasswordCharactersInvalid", "The old password must be alphanumerical.");
                this.addError("NewPasswordEmpty", "You must enter a new local password.");
                this.addError("NewPasswordTooShort", "The new local password is too short. The minimal length is %_MinLength_%.");
                this.addError("PasswordWeak", "The new local password is weak.");
                // Only the error text for a mismatched confirmation is registered; the comparison
                // itself is not made in this class.
                this.addError("ConfirmationPasswordIncorrect", "The confirmation password does not match to the password.");
        }
}
