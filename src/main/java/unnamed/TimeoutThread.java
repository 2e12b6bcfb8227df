/*
 * Watches for inactivity. run stamps a start time, then sleeps in one-second steps until the stop
 * flag is raised or the whole seconds since lastActivity reach the configured timeout, and then
 * calls handleNavigation(0) on the manager unless stopped. touch moves lastActivity forward and
 * resets the password expiry; for example, with a 60-second timeout and a touch at 30 s,
 * navigation happens about 90 s after start.
 */
package unnamed;

final class TimeoutThread extends Thread {

   private AbstractFlowManager flowManager;

   /**
    * Volatile because touch writes it from other threads while the loop reads it.
    */
   private volatile long lastActivity;

   private volatile boolean stopRequested = false;

   private TimeoutThread(AbstractFlowManager flowManager) {
      this.flowManager = flowManager;
   }

   // Navigates back once the inactivity timeout has elapsed, unless stopped
   @Override
   public final void run() {
      try {
         if (FlowManager.getActiveTable() != null) {
            this.lastActivity = System.currentTimeMillis();
            PasswordHolder.startOrResetExpiry();

            // The timeout is read again every second, and elapsed time is cut to whole seconds, so
            // 59.9 s against 60 keeps waiting. With no active table, the loop is skipped and
            // navigation follows at once unless stopped.
            while (!this.stopRequested && (System.currentTimeMillis() - this.lastActivity) / 1000L < FlowManager.getActiveTable()
                     .getStatusStore().getGeolocationSettings().getTimeoutSeconds()) {
               sleep(1000L);
            }
         }
      } catch (InterruptedException e) {
         // An InterruptedException from sleep also ends the watch, with navigation unless the stop
         // flag is set.
         if (!this.stopRequested) {
            this.flowManager.handleNavigation(0);
            return;
         }
      }

      if (!this.stopRequested) {
         this.flowManager.handleNavigation(0);
      }

   }

   // Only flags the thread to stop; the loop checks the flag every second
   @Override
   public final void interrupt() {
      this.stopRequested = true;
   }

   public final void touch() {
      this.lastActivity = System.currentTimeMillis();
      PasswordHolder.startOrResetExpiry();
   }

   TimeoutThread(AbstractFlowManager flowManager, byte marker) {
      this(flowManager);
   }
}
