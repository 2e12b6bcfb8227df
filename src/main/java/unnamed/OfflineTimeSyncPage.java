/*
 * Page with two display strings and one label asking for the server time; it adds no input field.
 */
package unnamed;

public final class OfflineTimeSyncPage extends BasePage {
        public OfflineTimeSyncPage() {
                super("Offline time synchronization", "Offline time synchronization");
                this.addLabel("ServerTime", "Please enter the server time.");
        }
}
