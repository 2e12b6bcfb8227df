/*
 * Page with one multi-line label; its text uses \n line breaks and is stored exactly as written.
 */
package unnamed;

public final class ProviderInfoPage extends BasePage {
        public ProviderInfoPage() {
                super("Provider information", "Provider information");
                this.addLabel("ProviderInfo", "\nDIGIPASS\u00ae v4.0\n\nAcme DIGIPASS\u00ae for Mobile\n\nCopyright 2012 Acme, All rights reserved.\n\nWeb: http://www.acme.example\nE-Mail: support@acme.example");
        }
}
