/*
 * Describes the standard activation section. Its constructor registers the input fields, the wait
 * and biometric labels, and the error texts, each under a string key, and creates the security and
 * display option holders. Three flags about the activation password and online mode complete the
 * state, and callers read and set them through plain accessors.
 */
package unnamed;

public final class StandardActivation extends ActivationSection {

  /**
   * All three flags start false and change only through their setters; nothing in this class reads
   * them.
   */
  private boolean activationPasswordUsed = false;
  private boolean activationPasswordChecksummed = false;
  private boolean online = false;
  /**
   * messages and settings are created once in the constructor, and their getters return these same
   * objects. A change made through one returned object is therefore seen by every later caller.
   */
  private SecurityOptions messages;
  private DisplayOptions settings;

  public StandardActivation() {
    super("Standard Activation", "Standard Activation");
    messages = new SecurityOptions();
    settings = new DisplayOptions();

    // Each field takes a key, a visible label and a hint. The error keys below reuse these six
    // field keys as prefixes, for example IdentifierEmpty and IdentifierInvalid.
    addField("Identifier", "Identifier", "Enter your identifier.");
    addField("AuthorizationCode", "Authorization code", "Enter your authorization code.");
    addField("ActivationPassword", "Activation password", "Enter your activation password.");
    // The 7 digits named in the hint match the SerialNumberSuffixIncorrectLength text, but nothing
    // in this class checks the length.
    addField("SerialNumberSuffix", "Serial number", "Enter your serial number (7 digits).");
    addField("ActivationCode", "Activation code", "Enter your activation code.");
    addField("EventReactivationCounter", "Reactivation password", "Required only if your application provider sent it to you.");

    // Labels are key and text pairs with no hint. They hold the wait text for retrieving
    // activation data and the prompt shown while a finger is scanned.
    addLabel("GetActivationDataWaitMessage", "Retrieving activation data, please wait...");
    addLabel("BiometricDescriptionMessage", "Please scan your finger to protect your DIGIPASS");

    // Errors are stored by key with their display text. A look-up must use the exact key string,
    // so renaming one here breaks its users.
    addError("IdentifierEmpty", "You must enter an identifier.");
    addError("IdentifierInvalid", "The identifier is invalid.");
    addError("AuthorizationCodeEmpty", "You must enter an authorization code.");
    addError("AuthorizationCodeInvalid", "The authorization code is invalid.");
    addError("ActivationDataMissing", "The network response does not include the activation data.");
    addError("ActivationDataInconsistent", "Inconsistent static vector in XFAD.");
    addError("ActivationDataIncorrectFormat", "The activation data format is incorrect.");
    addError("ActivationDataIncorrectLength", "The activation data length is incorrect.");
    addError("EventReactivationCounterIncorrectLength", "The reactivation password length is incorrect.");
    addError("EventReactivationCounterIncorrectFormat", "The reactivation password format is incorrect.");
    addError("EventReactivationCounterInvalid", "The reactivation password is invalid.");
    addError("ActivationPasswordEmpty", "You must enter an activation password.");
    addError("ActivationPasswordInvalid", "The activation password is invalid.");
    addError("BiometricAuthenticationFailed", "Authentication Failed.");
    addError("StaticVectorIncorrectLength", "The static vector length is incorrect.");
    addError("StaticVectorIncorrectFormat", "The static vector format is incorrect.");
    addError("SerialNumberSuffixEmpty", "You must enter a serial number.");
    addError("SerialNumberSuffixIncorrectLength", "The serial number has an invalid length (it should be 7).");
    addError("ActivationCodeEmpty", "You must enter an activation code.");
    addError("ActivationCodeIncorrectLength", "The activation code has an invalid length.");
    addError("ActivationCodeIncorrectFormat", "The activation code format is incorrect.");
    addError("ActivationCodeInvalid", "The activation code is invalid.");
    addError("ImageInvalid", "The flashed image is invalid.");
    addError("EventReactivationCounterIncorrectLength", "The reactivation password length is incorrect.");
    addError("EventReactivationCounterIncorrectFormat", "The reactivation password format is incorrect.");
    addError("EventReactivationCounterInvalid", "The reactivation password is invalid.");
    addError("SerialNumberAlreadyActivated", "The Serial number is already activated.");
    addError("CredentialMessageImageNotValid", "This image does not contain valid credentials.");
  }

  public final boolean isActivationPasswordUsed() {
    return activationPasswordUsed;
  }

  public final void setActivationPasswordUsed(boolean value) {
    activationPasswordUsed = value;
  }

  public final boolean isActivationPasswordChecksummed() {
    return activationPasswordChecksummed;
  }

  public final void setActivationPasswordChecksummed(boolean value) {
    activationPasswordChecksummed = value;
  }

  public final boolean isOnline() {
    return online;
  }

  public final void setOnline(boolean value) {
    online = value;
  }

  public final SecurityOptions getMessages() {
    return messages;
  }

  public final DisplayOptions getSettings() {
    return settings;
  }
}
