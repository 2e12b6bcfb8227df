/*
 * Runs a BackgroundTask's execute on its own thread and then steps the flow manager through the
 * rest of the task's life. Before execute, the idle flag is set and the stop flag cleared.
 * Afterwards a cancelled task returns at once, and a stopped manager finishes without onComplete.
 * Otherwise refresh runs while ready is true, and then onComplete runs. A failure is shown through
 * the task's listener: an ApiException as it is, anything else wrapped as unexpected. Uncancelled
 * runs end with onFinish and the task's removal.
 */
package unnamed;

final class TaskThread extends Thread {

  private BackgroundTask task;
  private BackgroundTask owner;

  TaskThread(BackgroundTask target, BackgroundTask self) {
    task = target;
    owner = self;
  }

  @Override
  public final void run() {
    boolean stopped;
    AbstractFlowManager.getInstance().setIdle(true);
    AbstractFlowManager.getInstance().setStopped(false);
    try {
      task.execute();
      if (task.cancelled) {
        return;
      }
      stopped = AbstractFlowManager.getInstance().isStopped();
      if (stopped) {
        AbstractFlowManager.getInstance().setIdle(false);
        AbstractFlowManager.getInstance().onFinish();
        BackgroundTask.removeTask(owner);
        return;
      }
      AbstractFlowManager.getInstance().ready = true;
      AbstractFlowManager.getInstance().refresh();
      // ready is true only during refresh. TransactionFlow.handleCancel ignores cancels while it
      // is set.
      AbstractFlowManager.getInstance().ready = false;
      task.onComplete();
      AbstractFlowManager.getInstance().setIdle(false);
    } catch (Throwable thrown) {
      if (task.cancelled) {
        return;
      }
      stopped = AbstractFlowManager.getInstance().isStopped();
      if (stopped) {
        AbstractFlowManager.getInstance().setIdle(false);
        AbstractFlowManager.getInstance().onFinish();
        BackgroundTask.removeTask(owner);
        return;
      }
      AbstractFlowManager.getInstance().setIdle(false);
      AbstractFlowManager.getInstance().ready = true;
      AbstractFlowManager.getInstance().refresh();
      AbstractFlowManager.getInstance().ready = false;
      TransactionFlow.tdsValidating = false;
      // listLoadFailed is set after any failed task, not only a list load, and TransactionFlow's
      // screen 7 cancel reads it.
      TransactionFlow.listLoadFailed = true;
      if (thrown instanceof ApiException) {
        task.listener.show(ActivationUtils.wrapError((ApiException) thrown, false));
      } else {
        ApiException wrapped = new ApiException(
            "An unexpected error occurred: " + thrown.getClass().getName(), thrown);
        task.listener.show(ActivationUtils.wrapError(wrapped, true));
      }
    }
    if (!task.cancelled) {
      AbstractFlowManager.getInstance().onFinish();
      BackgroundTask.removeTask(owner);
    }
  }
}
