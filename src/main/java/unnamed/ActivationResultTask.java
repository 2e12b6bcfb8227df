/*
 * Sends the post-activation request of the current activation option on a worker thread and acts
 * on the server's RETCODE and MESSAGE once it returns. execute keeps the raw response table.
 * onComplete reads the flow's current option again, so the current flow must still be an
 * ActivationFlow when the task finishes. Success marks the selected credential as post-activated
 * and saves storage, then either shows the server message and ends the flow or re-attaches the
 * screen and retries.
 */
package unnamed;

import java.util.Hashtable;

public class ActivationResultTask extends BackgroundTask {

  private Hashtable response;
  private HttpRequest session;

  public ActivationResultTask(ActivityHost listener, HttpRequest session) {
    super();
    this.listener = listener;
    this.session = session;
  }

  @Override
  protected final void execute() throws ApiException {

    ActivationFlow flow = (ActivationFlow) AbstractFlowManager.getInstance().getCurrentFlow();

    ActivationState entry = flow.currentOption;

    PostActivation messages = entry.getResponse();
    response = NetworkManager.getInstance().sendRequest(session, messages);

    // If the flow manager was stopped while the request ran, the idle flag is cleared here, and
    // TaskThread then finishes the task without calling onComplete.
    if (AbstractFlowManager.getInstance().isStopped()) {
      AbstractFlowManager.getInstance().setIdle(false);
    }
  }

  @Override
  protected final void onComplete() throws ApiException {
    ActivationFlow flow = (ActivationFlow) AbstractFlowManager.getInstance().getCurrentFlow();
    ActivationState entry = flow.currentOption;
    PostActivation messages = entry.getResponse();

    String returnCode = null;
    if (response != null) {
      returnCode = (String) response.get("RETCODE");
    }

    String message = null;
    if (response != null) {
      message = (String) response.get("MESSAGE");
    }

    // Only the exact string "0" counts as success. A missing table, a missing RETCODE or a value
    // such as "00" all take the error branch.
    if (returnCode != null && "0".equals(returnCode)) {
      Account account = AbstractFlowManager.getInstance().getSelectedCredential();
      account.setPostAct(true);

      StorageManager.getInstance().save();
      flow.showProgress();

      ScanState specificTestSection = messages.getScanState();
      boolean scanEnabled = specificTestSection.isEnabled();
      if (!ActivationUtils.isEmpty(message) && scanEnabled) {
        ErrorEvent event = ActivationUtils.newEmptyError(message);
        ActivityHost listener = this.listener;
        Screen screen = event;
        listener.show(screen);
        flow.finished = true;
      } else {
        AbstractFlowManager.getInstance().attachScreen(this.listener);
        AbstractFlowManager.getInstance().retry();
      }
    } else {
      // With no success code and no MESSAGE, the response counts as unparseable, and the option's
      // CouldNotParseHTTPResponse text becomes the exception.
      if (message == null) {
        throw new ApiException("CouldNotParseHTTPResponse",
            messages.getError("CouldNotParseHTTPResponse").getText());
      }
      ErrorEvent errorEvent = ActivationUtils.newEmptyError(message);
      this.listener.show(errorEvent);
    }
  }
}
