/*
 * Builds the activation screen's model. The constructor creates each settings sub-object first,
 * then registers one wait label, one password field, four buttons and a long table of named error
 * texts through BasePage's add methods. The rest of the state is independent boolean flags that
 * callers set; no method here reads one flag to change another. Getters hand out the live
 * sub-objects, and there are no setters for them, so callers configure those objects in place.
 * getPasswordSettings and getGeolocationSettings return the same LocationSettings instance.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ActivationPage extends BasePage {
        /**
         * Starts true; the constructor sets it before anything else.
         */
        private boolean enabled;
        /**
         * Also returned by getPasswordSettings, so a change made through either getter is seen
         * through the other.
         */
        private LocationSettings geolocationSettings;
        private boolean reachable;
        /**
         * Raw List with no element type and no setter; callers fill it through the list that
         * getActivationMessages returns.
         */
        private List activationMessages;
        private ThemeStyle styleSettings;
        private EnableDialog enableDialog;
        /**
         * Starts with enabled false, a 10-second timeout, an accuracy of 1000 and an empty
         * authorized-zone list, as set by RetrySettings' constructor.
         */
        private RetrySettings retrySettings;
        private AffineTransform transform;
        private boolean passwordAlphanumerical;
        private boolean serverTimeSynced;
        private boolean modified;
        /**
         * Starts false and changes only through setReactivateOnSvUpdate.
         */
        private boolean reactivateOnSvUpdate;

        /**
         * Only enabled starts true. reachable, passwordAlphanumerical, modified and reactivateOnSvUpdate start
         * false, and serverTimeSynced keeps Java's default of false. All sub-objects are created
         * here, so their getters never return null.
         */
        public ActivationPage() {
                this.enabled = true;
                this.reachable = false;
                this.passwordAlphanumerical = false;
                this.modified = false;
                this.reactivateOnSvUpdate = false;
                // Every sub-object is assigned before the first add call, and each getter below
                // returns its field directly, so none of them can return null after construction.
                this.geolocationSettings = new LocationSettings();
                // An empty, mutable ArrayList; the page starts with no activation messages.
                this.activationMessages = new ArrayList();
                this.styleSettings = new ThemeStyle();
                this.enableDialog = new EnableDialog();
                this.retrySettings = new RetrySettings();
                this.transform = new AffineTransform();
                // Key first, display text second, the same order used by the button and error
                // calls below.
                this.addLabel("GeolocationWaitMessage", "Retrieving geolocation, please wait...");
                // Takes three strings: the field key followed by two display texts.
                this.addField("Password", "Local password", "Please enter your DIGIPASS\u00ae local password.");
                // OK, Back, Cancel and Exit each use their key as their display text.
                this.addButton("OK", "OK");
                this.addButton("Back", "Back");
                this.addButton("Cancel", "Cancel");
                this.addButton("Exit", "Exit");
                // Errors are registered by key with fixed English text; tokens of the form
                // %_Name_% are stored unexpanded.
                this.addError("PasswordEmpty", "You must enter a local password.");
                // %_MinLength_% stays literal here; this class never replaces it with a number.
                this.addError("PasswordTooShort", "The local password is too short. The minimal length is %_MinLength_%.");
                // %_RemainingTries_% is likewise stored as literal text.
                this.addError("PasswordWrong", "The validation of the password failed. Tries remaining: %_RemainingTries_%");
                this.addError("PasswordCharactersInvalid", "The password must be alphanumerical.");
                this.addError("ApplicationLocked", "The application has been locked. It must be reactivated.");
                this.addError("NetworkNotReachable", "This function requires Internet connectivity. You must connect to a Wi-Fi or cellular data network to access it.");
                this.addError("CouldNotParseHTTPResponse", "Could not parse the network response.");
                this.addError("CouldNotInitializeServerTime", "Invalid server time format");
                this.addError("AutoLaunchError", "An error occurred during the auto-launch process.");
                this.addError("AutoLaunchSerialNumberNotFound", "The Serial number is not activated.");
                // InternalError and InternalValidationError both carry the same %_ErrorCode_%
                // token.
                this.addError("InternalError", "An internal error occurred with code: %_ErrorCode_%.");
                this.addError("InternalValidationError", "Server validation failed : %_ErrorCode_%.");
                this.addError("TokenDerivationNotSupported", "Token derivation is not supported.");
                this.addError("SVModified", "The settings of your application have been modified. You must re-activate your DIGIPASS.");
                this.addError("LocationServiceDisabled", "The location service is turned off. Please check your settings to turn it on.");
                this.addError("StaticVectorIncorrectLength", "The static vector length is incorrect.");
                this.addError("StaticVectorIncorrectFormat", "The static vector format is incorrect.");
                this.addError("CameraPermissionRequired", "This application requires access to the camera to perform this action. Please enable the camera permssion in the Settings menu of your device.");
                this.addError("MultiDeviceActivationCryptoApplicationIndexIncorrect", "The crypto application used for the multi-device activation is not valid.");
                this.addError("MultiDeviceLicenseActivationMessageImageNotValid", "Image is not a correct activation image.");
                this.addError("MultiDeviceLicenseActivationMessageSignatureNotValid", "This message is not a relevant message to start your DIGIPASS activation.");
                this.addError("MultiDeviceLicenseActivationMessageGroupIncorrect", "This activation message cannot be used with this device.");
                this.addError("MultiDeviceInstanceActivationMessageImageNotValid", "This image is not a relevant image to finalize your DIGIPASS activation.");
                this.addError("MultiDeviceInstanceActivationMessageLicenseIncorrect", "This activation message cannot be used to activate this DIGIPASS.");
                this.addError("MultiDeviceInstanceActivationMessageSignatureNotValid", "The message signature has been altered.");
                this.addError("MultiDeviceInstanceActivationMessageDeviceIdIncorrect", "This message is not dedicated to this device.");
                // PasswordWeak is the last error added; the sequence of add calls is the only
                // ordering these entries get in this class.
                this.addError("PasswordWeak", "The local password is weak.");
        }

        /**
         * @return the enabled
         */
        public final boolean isEnabled() {
                return this.enabled;
        }

        /**
         * @param value the enabled to set
         */
        public final void setEnabled(boolean value) {
                this.enabled = value;
        }

        /**
         * @return the geolocationSettings
         */
        public final LocationSettings getGeolocationSettings() {
                // Returns the live object, so calls such as setTimeoutSeconds on the result change
                // this page's settings.
                return this.geolocationSettings;
        }

        /**
         * @return the activationMessages
         */
        public final List getActivationMessages() {
                // Returns the live list, so additions and removals by callers change what this
                // page holds.
                return this.activationMessages;
        }

        /**
         * @return the styleSettings
         */
        public final ThemeStyle getStyleSettings() {
                return this.styleSettings;
        }

        /**
         * @return the enableDialog
         */
        public final EnableDialog getEnableDialog() {
                return this.enableDialog;
        }

        /**
         * @return the retrySettings
         */
        public final RetrySettings getRetrySettings() {
                return this.retrySettings;
        }

        /**
         * @return the transform
         */
        public final AffineTransform getTransform() {
                // Returns the live transform, so its setters act on this page's copy.
                return this.transform;
        }

        /**
         * @return the reachable
         */
        public final boolean isReachable() {
                return this.reachable;
        }

        /**
         * @param value the reachable to set
         */
        public final void setReachable(boolean value) {
                this.reachable = value;
        }

        /**
         * @return the passwordAlphanumerical
         */
        public final boolean isPasswordAlphanumerical() {
                return this.passwordAlphanumerical;
        }

        /**
         * @param value the passwordAlphanumerical to set
         */
        public final void setPasswordAlphanumerical(boolean value) {
                this.passwordAlphanumerical = value;
        }

        /**
         * @return the serverTimeSynced
         */
        public final boolean isServerTimeSynced() {
                return this.serverTimeSynced;
        }

        /**
         * @param value the serverTimeSynced to set
         */
        public final void setServerTimeSynced(boolean value) {
                this.serverTimeSynced = value;
        }

        /**
         * @return the modified
         */
        public final boolean isModified() {
                return this.modified;
        }

        /**
         * @param value the modified to set
         */
        public final void setModified(boolean value) {
                this.modified = value;
        }

        /**
         * @return the reactivateOnSvUpdate
         */
        public final boolean isReactivateOnSvUpdate() {
                return this.reactivateOnSvUpdate;
        }

        public final void setReactivateOnSvUpdate(boolean value) {
                this.reactivateOnSvUpdate = value;
        }

        /**
         * The GlobalPassword settings (password caching and its expiration) under the name callers
         * use.
         */
        public final LocationSettings getPasswordSettings() {
                // Delegates to the getter rather than reading the field, so both names always
                // resolve to the single LocationSettings object.
                return this.getGeolocationSettings();
        }
}
