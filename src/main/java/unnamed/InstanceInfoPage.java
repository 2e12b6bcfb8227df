/*
 * Information page. It adds seven labels and then seven views under the same keys in the same
 * order, so each caption has a view of the same name. The ApplicationCounter caption keeps a
 * %_CryptoAppIndex_% token unexpanded. No fields, buttons or errors are added.
 */
package unnamed;

public final class InstanceInfoPage extends BasePage {
        public InstanceInfoPage() {
                super("DIGIPASS information", "DIGIPASS information");
                this.addLabel("SerialNumber", "Serial number: ");
                this.addLabel("ApplicationCounter", "Application %_CryptoAppIndex_% counter: ");
                this.addLabel("PhoneGMTTime", "Phone GMT time: ");
                this.addLabel("ClientServerTimeShift", "Client/Server time shift: ");
                this.addLabel("RegistrationIdentifier", "Registration identifier: ");
                this.addLabel("UserIdentifier", "User identifier: ");
                this.addLabel("Build", "Build: ");
                this.addView("SerialNumber");
                this.addView("ApplicationCounter");
                this.addView("PhoneGMTTime");
                this.addView("ClientServerTimeShift");
                this.addView("RegistrationIdentifier");
                this.addView("UserIdentifier");
                this.addView("Build");
        }
}
