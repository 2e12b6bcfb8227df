/*
 * Validates a signed transaction on a worker thread and chooses the next screen from the result.
 * execute sets TransactionFlow.tdsValidating, so the flow's cancel handler does not go back to the
 * pending list meanwhile, and onComplete clears it. A TDS_VALIDATION_MESSAGE is shown as an error
 * event, with any new pending list stored first. Without a message, a non-empty new list replaces
 * PENDING_TRANSACTION_KEY and is shown; otherwise the screen is re-attached and the last screen
 * reloaded.
 */
package unnamed;

import java.util.Hashtable;
import java.util.List;

public class TdsValidationTask extends BackgroundTask {

  private String transactionId;
  private String transactionKey;
  private Hashtable validationResult;

  public TdsValidationTask(ActivityHost screen, String txId, String txKey) {
    listener = screen;
    transactionId = txId;
    transactionKey = txKey;
  }

  @Override
  protected final void execute() throws ApiException {
    TransactionFlow.tdsValidating = true;
    validationResult =
        ActivationUtils.validateTransaction(transactionId, transactionKey);
    if (AbstractFlowManager.getInstance().isStopped()) {
      AbstractFlowManager.getInstance().setIdle(false);
    }
  }

  @Override
  protected final void onComplete() {
    TransactionFlow.tdsValidating = false;
    String message = (String)
        validationResult.get("TDS_VALIDATION_MESSAGE");
    List newPendingList = (List)
        validationResult.get("TDS_VALIDATION_NEW_PENDING_TRANSACTION");

    boolean hasMessage = !ActivationUtils.isEmpty(message);
    if (hasMessage) {
      // When there is a message, even an empty list is stored. The branch without a message needs
      // a non-empty list.
      boolean hasPendingList = newPendingList != null;
      if (hasPendingList) {
        Hashtable values = AbstractFlowManager.getInstance().getCurrentFlow().getValues();
        values.put("PENDING_TRANSACTION_KEY", newPendingList);
      }
      ErrorEvent event = ActivationUtils.newEmptyError(message);
      ActivityHost host = listener;
      host.show(event);
    } else {
      boolean hasPendingList = newPendingList != null && !newPendingList.isEmpty();
      if (hasPendingList) {
        Hashtable values = AbstractFlowManager.getInstance().getCurrentFlow().getValues();
        values.put("PENDING_TRANSACTION_KEY", newPendingList);
        ActivityHost host = listener;
        Screen target = ActivationUtils.buildTransactionListScreen(newPendingList);
        host.show(target);
      } else {
        AbstractFlowManager.getInstance().attachScreen(listener);
        AbstractFlowManager.getInstance().reloadLastScreen();
      }
    }
  }
}
