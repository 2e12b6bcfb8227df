/*
 * Performs the registration step of a standard activation and turns its result into flow values
 * and a next screen. execute either calls the registration server activator or
 * ActivationHandler.recoverActivation. onComplete copies each non-empty result field into the
 * current flow's values under REGISTRATION_* keys. It then uses the activation data parsed from
 * the FAD to show the settings screen, submit online through the current flow, or show the
 * option's own screen.
 */
package unnamed;

import java.util.Hashtable;

public class RegistrationTask extends BackgroundTask {

  private String identifier;
  private String authorizationCode;
  private String activationPassword;
  private String userId;

  private ActivationResult result;

  public RegistrationTask(ActivityHost screen, String id, String authCode, String actPwd, String uid) {
    listener = screen;
    identifier = id;
    authorizationCode = authCode;
    activationPassword = actPwd;
    userId = uid;
  }

  @Override
  protected final void execute() throws ApiException {
    boolean hasServer = ActivationUtils.usesRegistrationServer();
    // On the server path, the selected credential's isLinked flag is passed as the offline
    // argument.
    if (hasServer) {
      Account account = AbstractFlowManager.getInstance().getSelectedCredential();
      boolean offline = account.isLinked();
      result = RegistrationActivator.activateDevice(
          activationPassword, authorizationCode, identifier, offline);
    } else {
      result = ActivationHandler.recoverActivation(identifier, authorizationCode, activationPassword);
    }
  }

  @Override
  protected final void onComplete() throws ApiException {
    // Requires the current flow to be an ActivationFlow whose currentOption is a StandardActivationMode.
    ActivationFlow activationFlow = (ActivationFlow) AbstractFlowManager.getInstance().getCurrentFlow();
    StandardActivationMode entry = (StandardActivationMode) activationFlow.currentOption;

    StandardActivation resources = entry.getData();
    ExtraActivationData messages = entry.getSettings();

    String clientNonce = result.getClientNonce();
    String encryptedServerNonce = result.getEncryptedServerNonce();
    String fad = result.getFad();
    String erc = result.getErc();
    String initialVector = result.getInitialVector();
    String resultUserId = result.getUserId();
    String challenge = result.getChallenge();
    String activationPasswordResult = result.getPassword();

    Hashtable values = AbstractFlowManager.getInstance().getCurrentFlow().getValues();

    // Each field is stored only when non-empty, so a key absent from values means the activator
    // returned nothing for it.
    boolean hasClientNonce = !ActivationUtils.isEmpty(clientNonce);
    if (hasClientNonce) {
      values.put("REGISTRATION_CLIENT_NONCE_KEY", clientNonce);
    }

    boolean hasServerNonce = !ActivationUtils.isEmpty(encryptedServerNonce);
    if (hasServerNonce) {
      values.put("REGISTRATION_ENCRYPTED_SERVER_NONCE_KEY", encryptedServerNonce);
    }

    boolean hasFad = !ActivationUtils.isEmpty(fad);
    if (hasFad) {
      values.put("REGISTRATION_FAD_KEY", fad);
    }

    boolean hasErc = !ActivationUtils.isEmpty(erc);
    if (hasErc) {
      values.put("REGISTRATION_ERC_KEY", erc);
    }

    boolean hasInitVector = !ActivationUtils.isEmpty(initialVector);
    if (hasInitVector) {
      values.put("REGISTRATION_CLIENT_INITIAL_VECTOR_KEY", initialVector);
    }

    // The user id is picked in order: first the activator's, then the constructor's. When both are
    // empty, only the manual-input flag is set. Example: an empty result id and a userId of "u1"
    // store "u1", and finalUserId becomes "u1".
    String finalUserId;
    boolean resultUserIdEmpty = ActivationUtils.isEmpty(resultUserId);
    if (!resultUserIdEmpty) {
      values.put("REGISTRATION_USER_ID_KEY", resultUserId);
      finalUserId = resultUserId;
    } else {
      boolean hasUserId = !ActivationUtils.isEmpty(userId);
      if (hasUserId) {
        values.put("REGISTRATION_USER_ID_KEY", userId);
        finalUserId = userId;
      } else {
        values.put("REGISTRATION_USER_ID_NEED_MANUAL_INPUT_KEY", "true");
        finalUserId = userId;
      }
    }

    boolean hasChallenge = !ActivationUtils.isEmpty(challenge);
    if (hasChallenge) {
      values.put("REGISTRATION_CHALLENGE_KEY", challenge);
    }

    boolean hasActivationPw = !ActivationUtils.isEmpty(activationPasswordResult);
    if (hasActivationPw) {
      values.put("REGISTRATION_ACTIVATION_PASSWORD_KEY", activationPasswordResult);
    }

    try {
      ActivationData activationData = new ActivationData(fad);

      boolean hasProviderList = ActivationUtils.isAdvancedActivation();
      boolean userIdKnown = !ActivationUtils.isEmpty(finalUserId);
      ActivationRoot activationPage = FlowManager.getActiveTable().getActivationList();
      // selectWithoutUserId is true when the activation list is selected but no user id is known.
      // It rules out the first two branches below.
      boolean selectWithoutUserId = activationPage.isSelected() && !userIdKnown;

      // Enabled data plus the provider list shows the settings screen, and data that is not
      // enabled submits online. Every other case goes to the option's screen, including enabled
      // data without the provider list.
      if (activationData.isEnabled() && hasProviderList && !selectWithoutUserId) {
        listener.show(ActivationUtils.buildScreen(messages, finalUserId, activationData.isEnabled(), activationData.getChallengeLength()));
      } else if (!activationData.isEnabled() && !selectWithoutUserId) {
        // The current flow must implement ActivatedRequest here. Otherwise the cast fails and
        // TaskThread reports the failure as an unexpected error.
        ActivatedRequest activationRequest = (ActivatedRequest)
            AbstractFlowManager.getInstance().getCurrentFlow();
        activationRequest.submitOnline();
      } else {
        listener.show(ActivationUtils.buildScreen(entry, finalUserId, activationData.isEnabled(), activationData.getChallengeLength(), selectWithoutUserId));
      }
    } catch (CodedException e) {
      // The coded error is rewrapped as a PayloadException so buildErrorMessage can find its text
      // in the option's StandardActivation data. The original exception is kept as the cause.
      PayloadException payloadEx = new PayloadException(e.code);
      String errorMsg = ActivationUtils.buildErrorMessage(resources, payloadEx, 0);
      throw new ApiException(errorMsg, e);
    }
  }
}
