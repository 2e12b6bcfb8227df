/*
 * Holds one AccentColor, built by its no-argument constructor and returned live, with no setter.
 */
package unnamed;

public final class ColorScheme {
        private AccentColor accentColor;

        public ColorScheme() {
                this.accentColor = new AccentColor();
        }

        /**
         * @return the accentColor
         */
        public final AccentColor getAccentColor() {
                return this.accentColor;
        }
}
