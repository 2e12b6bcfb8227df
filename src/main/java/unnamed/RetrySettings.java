package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * Retry settings: disabled by default, up to 10 retries with a delay of 1000, and an entry list
 * that starts empty.
 */
public final class RetrySettings {
        private boolean enabled;
        private int maxRetries;
        private int delayMillis;
        private List entries;

        public RetrySettings() {
                this.enabled = false;
                this.maxRetries = 10;
                this.delayMillis = 1000;
                this.entries = new ArrayList();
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
         * @return the maxRetries
         */
        public final int getMaxRetries() {
                return this.maxRetries;
        }

        /**
         * @param value the maxRetries to set
         */
        public final void setMaxRetries(int value) {
                // Accepts any int; no lower bound is enforced.
                this.maxRetries = value;
        }

        /**
         * @return the delayMillis
         */
        public final int getDelayMillis() {
                return this.delayMillis;
        }

        /**
         * @param value the delayMillis to set
         */
        public final void setDelayMillis(int value) {
                this.delayMillis = value;
        }

        /**
         * @return the entries
         */
        public final List getEntries() {
                return this.entries;
        }
}
