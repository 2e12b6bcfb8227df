package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Geolocation settings: disabled by default, a timeout of 10 seconds, an accuracy of 1000, and an
 * authorized zone list that starts empty.
 */
public final class RetrySettings {
        private boolean enabled;
        private int timeoutSeconds;
        private int accuracy;
        private List authorizedZones;

        public RetrySettings() {
                this.enabled = false;
                this.timeoutSeconds = 10;
                this.accuracy = 1000;
                this.authorizedZones = new ArrayList();
        }

        /**
         * @return the enabled
         */
        public final boolean isEnabled() {
                return this.enabled;
        }

        /**
         * @param value the enabled to set
         */
        public final void setEnabled(boolean value) {
                this.enabled = value;
        }

        /**
         * @return the timeoutSeconds
         */
        public final int getTimeoutSeconds() {
                return this.timeoutSeconds;
        }

        /**
         * @param value the timeoutSeconds to set
         */
        public final void setTimeoutSeconds(int value) {
                // Accepts any int; no lower bound is enforced.
                this.timeoutSeconds = value;
        }

        /**
         * @return the accuracy
         */
        public final int getAccuracy() {
                return this.accuracy;
        }

        /**
         * @param value the accuracy to set
         */
        public final void setAccuracy(int value) {
                this.accuracy = value;
        }

        /**
         * @return the authorizedZones
         */
        public final List getAuthorizedZones() {
                return this.authorizedZones;
        }
}
