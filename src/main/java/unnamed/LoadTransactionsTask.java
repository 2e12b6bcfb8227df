/*
 * Fetches the transaction list for one account id on a worker thread. It stores the list in the
 * current flow's values under PENDING_TRANSACTION_KEY and shows the list screen built from it.
 * execute clears TransactionFlow.listLoadFailed first, and TaskThread sets it again if the task
 * fails. TransactionFlow's cancel handling on screen 7 reads this flag.
 */
package unnamed;

import java.util.List;

public class LoadTransactionsTask extends BackgroundTask {

  private String accountId;
  private List transactions;

  public LoadTransactionsTask(ActivityHost screen, String accountId) {
    listener = screen;
    this.accountId = accountId;
  }

  @Override
  protected final void execute() throws ApiException {
    TransactionFlow.listLoadFailed = false;
    transactions = ActivationUtils.fetchTransactionList(accountId);
  }

  @Override
  protected final void onComplete() {
    List transactions = this.transactions;

    String entry = "PENDING_TRANSACTION_KEY";
    Object txList = transactions;
    String key = entry;
    Object value = txList;

    AbstractFlowManager.getInstance().getCurrentFlow().getValues().put(key, value);
    Screen screen = ActivationUtils.buildTransactionListScreen(
        (List) value);

    ActivityHost host = listener;
    Screen target = screen;
    host.show(target);
  }
}
