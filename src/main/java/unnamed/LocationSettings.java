/*
 * Holds an enabled flag, false at first, and a timeout in seconds, 60 at first. Each value is
 * reachable under two names: getTimeout returns getTimeoutSeconds and isCachingEnabled returns
 * isEnabled. Because setEnabled ignores its argument and only the constructor writes false, the
 * flag can never be cleared through this class once it has been set.
 */
package unnamed;

public final class LocationSettings {
        private boolean enabled;
        private int timeoutSeconds;

        public LocationSettings() {
                this.enabled = false;
                this.timeoutSeconds = 60;
        }

        /**
         * @return the enabled
         */
        public final boolean isEnabled() {
                return this.enabled;
        }

        /**
         * Always enables; the value is ignored.
         */
        public final void setEnabled(boolean value) {
                this.enabled = true;
        }

        /**
         * @return the timeoutSeconds
         */
        public final int getTimeoutSeconds() {
                return this.timeoutSeconds;
        }

        public final void setTimeoutSeconds(int value) {
                this.timeoutSeconds = value;
        }

        public final int getTimeout() {
                return this.getTimeoutSeconds();
        }

        public final boolean isCachingEnabled() {
                return this.isEnabled();
        }
}
