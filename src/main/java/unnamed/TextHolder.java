package unnamed;

public final class TextHolder {
        private TextValue text;

        public TextHolder() {
                // Starts with a non-null TextValue, so getText never returns null.
                this.text = new TextValue("");
        }

        /**
         * @return the text
         */
        public final TextValue getText() {
                return this.text;
        }
}
