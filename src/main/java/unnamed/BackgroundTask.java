/*
 * Base class for work that runs on its own TaskThread. Subclasses put the background work in
 * execute and the follow-up in onComplete. start posts a blocking wait event to the listener,
 * records the task, prepares the flow manager and launches the thread, with the task acting as
 * both target and owner. A static list lets cancelAll flag every started task as cancelled and
 * forget it. TaskThread then skips onComplete and the finishing steps for a cancelled task.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public abstract class BackgroundTask {

  private static List runningTasks = new ArrayList();

  boolean cancelled;

  protected ActivityHost listener;

  protected abstract void execute() throws ApiException;

  protected abstract void onComplete() throws ApiException;

  public final void start(String threadName, String waitTitle, String waitMessage) {
    ErrorEvent waitEvent = new ErrorEvent(waitTitle, waitMessage);
    waitEvent.setBlocking(true);
    listener.postEvent(waitEvent);
    runningTasks.add(this);
    AbstractFlowManager.getInstance().prepare();
    Thread worker = new TaskThread(this, this);
    worker.setName(threadName);
    worker.start();
  }

  public static void cancelAll() {
    int taskCount = runningTasks.size();
    for (int i = 0; i < taskCount; i++) {
      BackgroundTask task = (BackgroundTask) runningTasks.get(i);
      task.cancelled = true;
    }
    runningTasks.clear();
  }

  public static void removeTask(BackgroundTask task) {
    runningTasks.remove(task);
  }
}
