/*
 * Page model for turning biometric protection on or off. It passes its two display strings to
 * BasePage, then registers three message labels, one local-password field, four buttons and one
 * error through BasePage's add methods, and holds no state of its own.
 */
package unnamed;

public final class BiometricPage extends BasePage {
        public BiometricPage() {
                super("Manage fingerprint protection", "Manage fingerprint protection");
                this.addLabel("ActivationMessage", "Do you want to activate biometric protection?");
                this.addLabel("DeactivationMessage", "Do you want to deactivate biometric protection?");
                this.addLabel("BiometricDescriptionMessage", "Please scan your finger to protect your DIGIPASS");
                this.addField("Password", "Local password", "Enter your DIGIPASS\u00ae local password.");
                this.addButton("Yes", "Yes");
                this.addButton("No", "No");
                this.addButton("OK", "OK");
                this.addButton("Cancel", "Cancel");
                this.addError("BiometricAuthenticationFailed", "Authentication Failed.");
        }
}
