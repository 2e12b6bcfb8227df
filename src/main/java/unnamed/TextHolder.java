package unnamed;

public final class TextHolder {
        private TextSeparator text;

        public TextHolder() {
                // Starts with a non-null TextSeparator, so getText never returns null.
                this.text = new TextSeparator();
        }

        /**
         * @return the text
         */
        public final TextSeparator getText() {
                return this.text;
        }
}
