/*
 * Registers the device on a worker thread and parses the returned ticket. A non-zero parse error
 * becomes an ApiException whose text comes from the option's license activation messages, with
 * byte 0 where ActivationTask passes 1. Otherwise the parsed instance message goes to the current
 * LicenseActivationState's validateNewInstance. When an error is reported, the current flow must
 * be an ActivationFlow whose option is a MultiDeviceActivation.
 */
package unnamed;

public class ValidationTask extends BackgroundTask {

  private String identifier;
  private String authorizationCode;
  private String activationPassword;
  private String responseData;

  public ValidationTask(ActivityHost screen, String id, String authCode, String actPwd) {
    listener = screen;
    identifier = id;
    authorizationCode = authCode;
    activationPassword = actPwd;
  }

  @Override
  protected final void execute() throws ApiException {
    responseData = RegistrationActivator.registerDevice(
        activationPassword, authorizationCode, identifier);
  }

  @Override
  protected final void onComplete() throws ApiException {
    ParseResult result = TicketContext.parseTicket(responseData);

    int errorType = result.getErrorCode();

    if (errorType != 0) {
      ActivationFlow flow = (ActivationFlow)
          AbstractFlowManager.getInstance().getCurrentFlow();

      MultiDeviceActivation product = (MultiDeviceActivation) flow.currentOption;
      String message = ActivationUtils.buildErrorMessage(
          product.getLicenseActivation(), result.getErrorCode(), (byte) 0);

      ApiException ex = new ApiException(message);
      throw ex;
    }

    InstanceActivationMessage data = result.getResource();
    LicenseActivationState flow = (LicenseActivationState)
        AbstractFlowManager.getInstance().getCurrentFlow();

    flow.validateNewInstance(data);
  }
}
