/*
 * Agreement page built on ListPage. It stores a text file name (eula.txt by default, replaceable
 * through setEulaFile), owns a TextStyle returned live by getButtons, and adds Accept and Decline
 * buttons. The file name is only stored; nothing here opens or reads it.
 */
package unnamed;

public final class EulaPage extends ListPage {
        private String eulaFile;
        private TextStyle buttons;

        public EulaPage() {
                super(false, "EULA");
                this.eulaFile = "eula.txt";
                this.buttons = new TextStyle();
                this.addButton("Accept", "Accept");
                this.addButton("Decline", "Decline");
        }

        /**
         * @return the eulaFile
         */
        public final String getEulaFile() {
                return this.eulaFile;
        }

        /**
         * @param value the eulaFile to set
         */
        public final void setEulaFile(String value) {
                this.eulaFile = value;
        }

        /**
         * @return the buttons
         */
        public final TextStyle getButtons() {
                return this.buttons;
        }
}
