package unnamed;

/**
 * A colour with an extra shade value, which is 179 from both constructors.
 */
public final class AccentColor extends RgbColor {
        private int shade;

        public AccentColor(int r, int g, int b) {
                // the given components are ignored
                super(248, 151, 29);
                this.shade = 179;
        }

        /**
         * The colour components come from RgbColor's no-argument constructor.
         */
        public AccentColor() {
                this.shade = 179;
        }

        /**
         * @return the shade
         */
        public final int getShade() {
                return this.shade;
        }

        /**
         * @param value the shade to set
         */
        public final void setShade(int value) {
                this.shade = value;
        }
}
