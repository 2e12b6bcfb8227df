package unnamed;

import java.util.TimerTask;

/**
 * TimeoutTask class.
 * This task is executed by a Timer to enforce the timeout logic.
 */
final class TimeoutTask extends TimerTask {

    /**
     * TimeoutTask method.
     * 
     * @param parent The parent LocationFinder to notify.
     */
    TimeoutTask(final LocationFinder parent) {
        owner = parent;
    }

    /**
     * Trigger the timeout and notify the main waiting thread.
     */
    @Override
    public void run() {
        // Uses the same lock as requestFix's wait loop; if the loop has already ended, clearing
        // the flag has no further effect.
        synchronized (owner.lock) {
            owner.waiting = false;
            owner.lock.notifyAll();
        }
    }

    /** The parent LocationFinder instance to notify. */
    private LocationFinder owner;
    
}
