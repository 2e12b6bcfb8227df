/*
 * Sends the online time sync request from the active settings and shows the server's MESSAGE, if
 * there is one, as an error event. If the flow manager was stopped during the request, the message
 * is not read at all. An empty or missing message shows nothing.
 */
package unnamed;

import java.util.Hashtable;

public class StatusTask extends BackgroundTask {

  private String message;

  public StatusTask(ActivityHost screen) {
    listener = screen;
  }

  @Override
  protected final void execute() throws ApiException {

    OnlineTimeSyncPage section = FlowManager.getActiveTable()
        .getSettings().getOnlineTimeSync();
    HttpRequest request = section.getRequest();
    Hashtable response = NetworkManager.getInstance().sendRequest(request, section);

    boolean stopped = AbstractFlowManager.getInstance().isStopped();
    String msg;
    if (stopped) {
      msg = null;
    } else {
      msg = (String) response.get("MESSAGE");
    }
    message = msg;
  }

  @Override
  protected final void onComplete() {
    String text = message;

    boolean hasText = !ActivationUtils.isEmpty(text);

    if (hasText) {
      ErrorEvent event = ActivationUtils.newEmptyError(text);
      listener.show(event);
    }
  }
}
