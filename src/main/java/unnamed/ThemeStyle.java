package unnamed;

/**
 * Default look: "stretch" scaling, white (255,255,255) primary and secondary colours, a grey
 * (136,136,136) border, and a brand colour of (248,151,29).
 */
public final class ThemeStyle {
        private String imageScaling;
        private Color2 primaryColor;
        private Color2 secondaryColor;
        private AccentColor highlightColor;
        private AccentColor brandColor;
        private Color2 borderColor;
        private Color2 textColor;

        public ThemeStyle() {
                this.imageScaling = "stretch";
                this.primaryColor = new Color2(255, 255, 255);
                this.secondaryColor = new Color2(255, 255, 255);
                this.highlightColor = new AccentColor();
                // Changing these numbers has no effect, because this AccentColor constructor
                // always uses (248,151,29).
                this.brandColor = new AccentColor(248, 151, 29);
                this.borderColor = new Color2(136, 136, 136);
                this.textColor = new Color2();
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
        public final Color2 getPrimaryColor() {
                // The colour getters return the live objects. Only imageScaling has a setter.
                return this.primaryColor;
        }

        /**
         * @return the secondaryColor
         */
        public final Color2 getSecondaryColor() {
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
        public final Color2 getBorderColor() {
                return this.borderColor;
        }

        /**
         * @return the textColor
         */
        public final Color2 getTextColor() {
                return this.textColor;
        }
}
