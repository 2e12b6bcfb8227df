package unnamed;

/**
 * Polls geolocation status every 500 ms until it is non-zero, resetting password expiry on each
 * pass, then reloads the current flow. A cancel or an interrupt ends the polling.
 */
public class WaitTask extends BackgroundTask {

  public WaitTask(ActivityHost screen) {
    listener = screen;
  }

  @Override
  protected final void execute() {
    AbstractGeolocationManager manager = AbstractGeolocationManager.getInstance();
    int status;
    while (true) {
      status = manager.getStatus();
      if (status != 0 || cancelled) break;
      try {
        PasswordHolder.startOrResetExpiry();
        synchronized (this) {
          wait(500);
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  @Override
  protected final void onComplete() {
    AbstractFlowManager.getInstance().getCurrentFlow().reload();
  }
}
