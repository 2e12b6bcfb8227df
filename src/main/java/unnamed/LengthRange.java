/*
 * Mutable min/max pair; the no-argument form gives 0 and 16.
 */
package unnamed;

/**
 * Holds a min/max length pair.
 */
public final class LengthRange {
        private int min;
        private int max;

        /**
         * Neither constructor nor setter checks that min is at most max or that either value is
         * non-negative, so any pair is stored as given.
         */
        public LengthRange(int min, int max) {
                this.min = min;
                this.max = max;
        }

        public LengthRange() {
                // Delegates to the two-argument constructor, so both construction paths assign the
                // fields in one place.
                this(0, 16);
        }

        public final int getMin() {
                return this.min;
        }

        /**
         * @param value the min to set
         */
        public final void setMin(int value) {
                this.min = value;
        }

        /**
         * @return the max
         */
        public final int getMax() {
                return this.max;
        }

        public final void setMax(int value) {
                this.max = value;
        }
}
