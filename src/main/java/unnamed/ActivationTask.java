/*
 * Runs an instance activation for a multi-device activation option. execute fills five
 * placeholders in a copy of the option's request template with the constructor's values and sends
 * the request. onComplete parses the INSTANCE_ACTIVATION_MESSAGE ticket from the response. A
 * non-zero parse error becomes an ApiException built from the instance activation's messages. On
 * success, the parsed message and the CHALLENGE value go to the current flow. The current flow
 * must be an ActivationFlow with a MultiDeviceActivation option during the request, and a
 * LicenseActivationState once the request succeeds.
 */
package unnamed;

import java.util.Hashtable;

public class ActivationTask extends BackgroundTask {

  private String serialNumber;
  private String deviceCode;
  private String registrationIdentifier;
  private String nonce;
  private String initialVector;
  private Hashtable response;

  public ActivationTask(ActivityHost screen, String sn, String dc, String regId, String nonceVal, String ivVal) {
    listener = screen;
    serialNumber = sn;
    deviceCode = dc;
    registrationIdentifier = regId;
    nonce = nonceVal;
    initialVector = ivVal;
  }

  @Override
  protected final void execute() throws ApiException {
    ActivationFlow flow = (ActivationFlow) AbstractFlowManager.getInstance().getCurrentFlow();

    MultiDeviceActivation product = (MultiDeviceActivation) flow.currentOption;

    InstanceActivation instanceActivation = product.getInstanceActivation();
    HttpRequest request = instanceActivation.getDataSpecHolder().getRequestTemplate().copy();

    // Each placeholder name is matched literally, so it must keep the %_Name_% form used by the
    // template.
    ActivationUtils.putParameter(request, "%_SerialNumber_%", serialNumber);
    ActivationUtils.putParameter(request, "%_DeviceCode_%", deviceCode);
    ActivationUtils.putParameter(request, "%_RegistrationIdentifier_%", registrationIdentifier);
    ActivationUtils.putParameter(request, "%_Nonce_%", nonce);
    ActivationUtils.putParameter(request, "%_InitialVector_%", initialVector);

    response = NetworkManager.getInstance().sendRequest(request, instanceActivation);
  }

  @Override
  protected final void onComplete() throws ApiException {
    // A null response leaves both ticket and challenge null. The ticket is still passed to
    // parseTicket, and its error code decides the branch.
    String ticket = null;
    if (response != null) {
      ticket = (String) response.get("INSTANCE_ACTIVATION_MESSAGE");
    }

    String challenge = null;
    if (response != null) {
      challenge = (String) response.get("CHALLENGE");
    }

    ParseResult result = TicketContext.parseTicket(ticket);
    int errorType = result.getErrorCode();
    if (errorType != 0) {
      ActivationFlow flow = (ActivationFlow) AbstractFlowManager.getInstance().getCurrentFlow();
      MultiDeviceActivation product = (MultiDeviceActivation) flow.currentOption;
      InstanceActivation instanceActivation = product.getInstanceActivation();
      int code = result.getErrorCode();
      String message = ActivationUtils.buildErrorMessage(
          instanceActivation, code, (byte) 1);
      ApiException error = new ApiException(message);
      throw error;
    } else {
      // On success the current flow must be a LicenseActivationState; it receives the ticket data
      // and the challenge, which is also kept under CHALLENGE_KEY for screen 37.
      LicenseActivationState flow = (LicenseActivationState)
          AbstractFlowManager.getInstance().getCurrentFlow();
      InstanceActivationMessage data = result.getResource();
      // An empty or missing challenge is not stored, but startInstance still receives it
      // unchanged.
      if (!ActivationUtils.isEmpty(challenge)) {
        flow.getValues().put("CHALLENGE_KEY", challenge);
      }
      flow.startInstance(data, challenge);
    }
  }
}
