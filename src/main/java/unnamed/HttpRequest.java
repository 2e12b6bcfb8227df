package unnamed;

/**
 * Holds the method, URL, body and a completed flag. url and body start null.
 */
public final class HttpRequest {
        private String url;
        private String body;
        private String method;
        private boolean completed;

        public HttpRequest() {
                this.method = "GET";
                this.completed = false;
        }

        /**
         * @return the method
         */
        public final String getMethod() {
                return this.method;
        }

        /**
         * @param method the method to set
         */
        public final void setMethod(String method) {
                this.method = method;
        }

        /**
         * @return the url
         */
        public final String getUrl() {
                return this.url;
        }

        /**
         * @param url the url to set
         */
        public final void setUrl(String url) {
                this.url = url;
        }

        /**
         * @return the body
         */
        public final String getBody() {
                return this.body;
        }

        /**
         * @param body the body to set
         */
        public final void setBody(String body) {
                this.body = body;
        }

        /**
         * @return the completed
         */
        public final boolean isCompleted() {
                return this.completed;
        }

        /**
         * Always marks as completed; the value is ignored.
         */
        public final void setCompleted(boolean value) {
                this.completed = true;
        }

        /**
         * @return the copy
         */
        public final HttpRequest copy() {
                // The copy is a new object, so reassigning a field on either object leaves the
                // other unchanged.
                HttpRequest obj = new HttpRequest();
                obj.method = this.method;
                obj.url = this.url;
                obj.body = this.body;
                // Assigns the field directly because setCompleted always stores true, which would
                // turn a pending copy into a completed one.
                obj.completed = this.completed;
                return obj;
        }
}
