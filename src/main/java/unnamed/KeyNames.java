/*
 * Base class holding one configurable key name, serverTime by default. ResponseKeys extends it, so
 * every ResponseKeys instance also carries this key along with its getter and setter.
 */
package unnamed;

public class KeyNames {
        private String serverTimeKey;

        public KeyNames() {
                this.serverTimeKey = "serverTime";
        }

        /**
         * @return the serverTimeKey
         */
        public final String getServerTimeKey() {
                return this.serverTimeKey;
        }

        /**
         * @param value the serverTimeKey to set
         */
        public final void setServerTimeKey(String value) {
                this.serverTimeKey = value;
        }
}
