/*
 * Page that stores a root action string, ignore by default, and registers one error text for a
 * rooted device. It relies on BasePage's no-argument constructor and sets no display strings of
 * its own. The action string is only stored; nothing here interprets it.
 */
package unnamed;

public final class RootDetectionPage extends BasePage {
        private String rootAction;

        public RootDetectionPage() {
                this.rootAction = "ignore";
                this.addError("RootDetection", "Your device is jailbroken or rooted. The application cannot be executed.");
        }

        /**
         * @return the rootAction
         */
        public final String getRootAction() {
                return this.rootAction;
        }

        /**
         * @param rootAction the rootAction to set
         */
        public final void setRootAction(String rootAction) {
                this.rootAction = rootAction;
        }
}
