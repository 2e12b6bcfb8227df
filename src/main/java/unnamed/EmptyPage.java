/*
 * Page that adds nothing to what BasePage's no-argument constructor sets up.
 */
package unnamed;

public final class EmptyPage extends BasePage {
        public EmptyPage() {
                super();
        }
}
