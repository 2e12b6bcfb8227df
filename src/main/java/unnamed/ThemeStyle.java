/*
 * Holds display styling: an image scaling mode and six colours. The colours are all created in the
 * constructor, returned live and have no setters, so callers change them in place.
 */
package unnamed;

public final class ThemeStyle {
        private String imageScaling;
        private RgbColor primaryColor;
        private RgbColor secondaryColor;
        private AccentColor highlightColor;
        private AccentColor brandColor;
        private RgbColor borderColor;
        private RgbColor textColor;

        public ThemeStyle() {
                // Stored as a plain string; setImageScaling accepts any value without checking it.
                this.imageScaling = "stretch";
                // Primary and secondary start as two separate RgbColor objects with equal
                // components, so changing one leaves the other untouched.
                this.primaryColor = new RgbColor(255, 255, 255);
                this.secondaryColor = new RgbColor(255, 255, 255);
                // Takes its colour components from RgbColor's no-argument constructor; like every
                // AccentColor, it gets a shade of 179.
                this.highlightColor = new AccentColor();
                // AccentColor's three-argument constructor ignores its arguments and always uses
                // 248, 151, 29, so passing any other values here would yield the same colour.
                this.brandColor = new AccentColor(248, 151, 29);
                this.borderColor = new RgbColor(136, 136, 136);
                // Uses RgbColor's no-argument constructor, the same source as highlightColor's
                // components.
                this.textColor = new RgbColor();
        }

        /**
         * @return the imageScaling
         */
        public final String getImageScaling() {
                return this.imageScaling;
        }

        /**
         * @param value the imageScaling to set
         */
        public final void setImageScaling(String value) {
                this.imageScaling = value;
        }

        /**
         * @return the primaryColor
         */
        public final RgbColor getPrimaryColor() {
                return this.primaryColor;
        }

        /**
         * @return the secondaryColor
         */
        public final RgbColor getSecondaryColor() {
                return this.secondaryColor;
        }

        /**
         * @return the highlightColor
         */
        public final AccentColor getHighlightColor() {
                return this.highlightColor;
        }

        /**
         * @return the brandColor
         */
        public final AccentColor getBrandColor() {
                return this.brandColor;
        }

        /**
         * @return the borderColor
         */
        public final RgbColor getBorderColor() {
                return this.borderColor;
        }

        /**
         * @return the textColor
         */
        public final RgbColor getTextColor() {
                return this.textColor;
        }
}
