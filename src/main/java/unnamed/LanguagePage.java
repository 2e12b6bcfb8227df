/*
 * Page with two display strings and a single LanguageList view.
 */
package unnamed;

public final class LanguagePage extends BasePage {
        public LanguagePage() {
                super("Languages", "Change language");
                this.addView("LanguageList");
        }
}
