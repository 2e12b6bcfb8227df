/*
 * Help page that owns one HttpRequest, created with method GET and no URL, which getRequest
 * returns live.
 */
package unnamed;

public final class HelpPage extends BasePage implements ConfigSource {
        private HttpRequest request;

        public HelpPage() {
                super("Online Help");
                this.request = new HttpRequest();
        }

        /**
         * @return the request
         */
        public final HttpRequest getRequest() {
                return this.request;
        }
}
