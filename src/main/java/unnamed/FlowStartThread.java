/*
 * Starts TransactionFlow on its own thread by writing the manager's package-private currentFlow
 * and resuming it, after selectTargetItem has already shown the main menu.
 */
package unnamed;

final class FlowStartThread extends Thread {

   private AbstractFlowManager flow;

   FlowStartThread(AbstractFlowManager flowManager) {
      this.flow = flowManager;
   }

   @Override
   public final void run() {
      this.flow.currentFlow = new TransactionFlow(this.flow.flowScreen);
      this.flow.getCurrentFlow().resume();
   }
}
