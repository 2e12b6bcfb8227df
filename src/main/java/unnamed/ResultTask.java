/*
 * Sends a request for an activation section and reports the server's answer. execute keeps only
 * MESSAGE and CONFIRMATIONCODE. onComplete joins the two into one text, where the code follows the
 * section's ResultHostCode label. A non-empty text is shown as an error event; when both are
 * empty, the current flow is reset and the last screen reloaded.
 */
package unnamed;

import java.util.Hashtable;

public class ResultTask extends BackgroundTask {

  private String message;
  private String confirmationCode;

  private HttpRequest session;
  private ActivationSection requestContext;

  public ResultTask(ActivityHost screen, ActivationSection reqCtx, HttpRequest req) {
    listener = screen;
    requestContext = reqCtx;
    session = req;
  }

  @Override
  protected final void execute() throws ApiException {
    Hashtable response = NetworkManager.getInstance().sendRequest(session, requestContext);
    if (response != null) {
      message = (String) response.get("MESSAGE");
      confirmationCode = (String) response.get("CONFIRMATIONCODE");
    }
  }

  @Override
  protected final void onComplete() {
    StringBuffer buffer = new StringBuffer();

    boolean hasMessage = !ActivationUtils.isEmpty(message);
    if (hasMessage) {
      buffer.append(message);
    }

    boolean hasCode = !ActivationUtils.isEmpty(confirmationCode);
    if (hasCode) {
      // Example: message "Done" and code "123" give "Done", a newline, the label, then "123". A
      // code without a message gets no leading newline.
      boolean newLine = !ActivationUtils.isEmpty(message);
      if (newLine) {
        buffer.append('\n');
      }

      TextValue resultCodeMsg = requestContext.getMessage("ResultHostCode");
      String resultCodeLabel = resultCodeMsg.getText();
      buffer.append(resultCodeLabel);
      buffer.append(confirmationCode);
    }

    String errorText = buffer.toString();
    boolean hasError = !ActivationUtils.isEmpty(errorText);
    if (hasError) {
      ErrorEvent event = ActivationUtils.newEmptyError(errorText);
      listener.show(event);
    } else {
      AbstractFlowManager.getInstance().getCurrentFlow().reset();
      AbstractFlowManager.getInstance().reloadLastScreen();
    }
  }
}
