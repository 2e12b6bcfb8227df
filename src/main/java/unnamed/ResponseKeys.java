/*
 * Adds three response key names, xfad, retCode and message by default, to the serverTime key
 * inherited from KeyNames, each with a getter and a setter. KeyNames' constructor runs first
 * through the implicit super call, so all four names are set by the time construction ends.
 */
package unnamed;

public final class ResponseKeys extends KeyNames {
        private String xfadKey;
        private String retCodeKey;
        private String messageKey;

        public ResponseKeys() {
                // The setters accept any string, including null, and nothing checks that the four
                // names differ from each other.
                this.xfadKey = "xfad";
                this.retCodeKey = "retCode";
                this.messageKey = "message";
        }

        /**
         * @return the xfadKey
         */
        public final String getXfadKey() {
                return this.xfadKey;
        }

        /**
         * @param value the xfadKey to set
         */
        public final void setXfadKey(String value) {
                this.xfadKey = value;
        }

        /**
         * @return the retCodeKey
         */
        public final String getRetCodeKey() {
                return this.retCodeKey;
        }

        public final void setRetCodeKey(String value) {
                this.retCodeKey = value;
        }

        /**
         * @return the messageKey
         */
        public final String getMessageKey() {
                return this.messageKey;
        }

        /**
         * @param value the messageKey to set
         */
        public final void setMessageKey(String value) {
                this.messageKey = value;
        }
}
