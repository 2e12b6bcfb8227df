/*
 * Mutable holder of compatibility settings: a default length range, a list of eight length ranges,
 * response keys, key names and two flags that start false. The getters return the held objects
 * themselves, so callers change ranges, keys and names in place. Only the two flags have setters,
 * and the held objects can never be replaced.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class BackwardCompatibilitySection {
        /**
         * Built with the no-argument LengthRange constructor, the same way as indices 1 to 7 of
         * fields.
         */
        private LengthRange defaultField;
        /**
         * A raw List, so its elements come back as Object and need a cast to LengthRange; it holds
         * eight entries after construction.
         */
        private List fields;
        private ResponseKeys responseKeys;
        private KeyNames keyNames;
        private boolean advancedActivationV1Enabled;
        private boolean checksumV1Enabled;

        /**
         * Builds eight length ranges. Index 0 allows 1 to 16, and indices 1 to 7 allow 0 to 16.
         */
        public BackwardCompatibilitySection() {
                this.defaultField = new LengthRange();
                this.fields = new ArrayList();
                this.fields.add(new LengthRange(1, 16));
                // Starts at 1 because the first range was already added above. The loop adds seven
                // more, for eight in total.
                for (int i = 1; i < 8; ++i) {
                        this.fields.add(new LengthRange());
                }
                // Each section gets its own new objects, and no setter exists to share them
                // between sections.
                this.responseKeys = new ResponseKeys();
                this.keyNames = new KeyNames();
                // Both V1 features stay off until one of the setters turns them on.
                this.advancedActivationV1Enabled = false;
                this.checksumV1Enabled = false;
        }

        /**
         * @return the defaultField
         */
        public final LengthRange getDefaultField() {
                return this.defaultField;
        }

        /**
         * @return the fields
         */
        public final List getFields() {
                // Returns the live list. The constructor fills it with LengthRange objects only.
                return this.fields;
        }

        /**
         * @return the responseKeys
         */
        public final ResponseKeys getResponseKeys() {
                return this.responseKeys;
        }

        /**
         * @return the keyNames
         */
        public final KeyNames getKeyNames() {
                return this.keyNames;
        }

        /**
         * @return the advancedActivationV1Enabled
         */
        public final boolean isAdvancedActivationV1Enabled() {
                return this.advancedActivationV1Enabled;
        }

        /**
         * @param value the advancedActivationV1Enabled to set
         */
        public final void setAdvancedActivationV1Enabled(boolean value) {
                this.advancedActivationV1Enabled = value;
        }

        /**
         * @return the checksumV1Enabled
         */
        public final boolean isChecksumV1Enabled() {
                return this.checksumV1Enabled;
        }

        public final void setChecksumV1Enabled(boolean value) {
                this.checksumV1Enabled = value;
        }
}
