/*
 * Page model for regenerating a derivation code. It registers a challenge field and a
 * local-password field, result and clipboard labels, and two views whose keys match two of the
 * labels. It also owns an ActivationOptions created in the constructor and handed out live by
 * getResultView, with no setter.
 */
package unnamed;

public final class DerivationPage extends BasePage {
        private ActivationOptions resultView;

        public DerivationPage() {
                super("Token derivation", "Re-generate derivation code");
                this.resultView = new ActivationOptions();
                this.addLabel("ResultResponse", "Generated response:");
                this.addLabel("ClipboardCopyResponse", "Response copied to clipboard");
                this.addLabel("SerialNumber", "Serial number: ");
                this.addField("Challenge", "Challenge", "Enter the challenge.");
                this.addField("VerifyPassword", "Local password", "Enter your DIGIPASS\u00ae local password.");
                this.addView("ResultResponse");
                this.addView("SerialNumber");
                this.addButton("Cancel", "Cancel");
                this.addButton("OK", "OK");
        }

        /**
         * @return the resultView
         */
        public final ActivationOptions getResultView() {
                return this.resultView;
        }
}
