/*
 * Page that owns an HttpRequest, created with method GET and no URL and returned live, plus a
 * single label asking the user to wait.
 */
package unnamed;

public final class OnlineTimeSyncPage extends BasePage {
        private HttpRequest request;

        public OnlineTimeSyncPage() {
                super("Online time synchronization", "Online time synchronization");
                this.request = new HttpRequest();
                this.addLabel("GetServerTimeWaitMessage", "Retrieving synchronization data, please wait...");
        }

        /**
         * @return the request
         */
        public final HttpRequest getRequest() {
                return this.request;
        }
}
