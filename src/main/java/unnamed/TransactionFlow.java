/*
 * Runs transaction signing for the selected application. It loads the pending transaction list,
 * lets the user pick one, and signs its values with a typed or biometric password. It then either
 * shows the response or validates it in the background. handleAction branches on the screen id: 7
 * loads the list with input 2, 13 picks an entry, 8 signs the picked one and 20 validates the kept
 * response on action 10. Steps share data through the flow's values. The static flags, partly set
 * by the task classes and TaskThread, steer the cancel handling.
 */
package unnamed;

import java.util.List;

public final class TransactionFlow extends InstanceSelectFlow {

  public static boolean tdsValidating;
  /**
   * Cleared by the constructor and by LoadTransactionsTask, and set by TaskThread after any
   * failure. While it is set, a cancel on screen 7 resets the flow instead of going to the parent
   * handler.
   */
  public static boolean listLoadFailed;
  private final TransactionSigningPage product;
  /**
   * True from the start of signing on screen 8, through the biometric prompt, until sign has
   * computed the response. While it is set, a cancel on screen 8 goes to the parent handler.
   */
  private static boolean signing;

  public TransactionFlow(ActivityHost host) {
    super(host);
    // The signing page is fixed when the flow is built, from the application at the selected
    // index. The cast fails if that application is not a TransactionSigningPage.
    product = (TransactionSigningPage)
            FlowManager.getActiveTable().getApplications().getApplications().get(
            FlowManager.getActiveTable().getApplications().getSelectedIndex());
    listLoadFailed = false;
    signing = false;
  }

  @Override
  public final void resume() {
    // Without geolocation scoring, or when neither check-on-launch nor the TDS check is set, the
    // list flow starts directly; otherwise the geolocation check runs first.
    if (!ActivationUtils.isGeolocationScoringEnabled()) {
      display();
      return;
    }

    boolean requiresOnLaunch = product.isCheckOnLaunch();
    boolean hasSavedList = product.isTdsChecked();
    if (requiresOnLaunch || hasSavedList) {
      checkGeolocation();
    } else {
      display();
    }
  }

  @Override
  protected final void display() {
    try {
      boolean featureAvailable = ActivationUtils.isMultiAccount();

      // showFirst holds when multi-account is off or there is at most one account. Example: with
      // multi-account on and 1 account, account 0 becomes the selected credential before
      // continueFlow.
      boolean showFirst = !featureAvailable || !ActivationUtils.hasAccounts()
          || ActivationUtils.getAccountCount() <= 1;

      if (showFirst) {
        if (featureAvailable) {
          AbstractFlowManager.getInstance().setSelectedCredential(
              (Account) StorageManager.getInstance()
                  .getState().getAccounts().get(0));
        }
        continueFlow();
      } else {
        screen.show(ActivationUtils.buildSelectionPopup());
      }
    } catch (ApiException exception) {
      screen.show(ActivationUtils.wrapError(exception, false));
      reset();
    }
  }

  @Override
  protected final void continueFlow() throws ApiException {
    boolean needsAuth = ActivationUtils.isPasswordEntryRequired();
    if (needsAuth) {
      screen.show(ActivationUtils.buildTdsRequiredScreen());
    } else {
      // No typed password is needed here, so the tag is null unless biometrics provide one.
      loadTdsList(null);
    }
  }

  @Override
  public final void handleAction(int action) {
    List entries;
    try {

      switch (screen.getScreenId()) {

        case 7: {
          if (action == 0) {
            reset();
            AbstractFlowManager.getInstance().reloadLastScreen();
          } else {
            loadTdsList(screen.getInput(2));
          }
          break;
        }

        case 8: {
          if (action == 0) {
            screen.show(ActivationUtils.buildTransactionListScreen(
                (List) getValues().get("PENDING_TRANSACTION_KEY")));
          } else {
            TransactionInfo current = (TransactionInfo)
                getValues().get("SELECTED_TRANSACTION_KEY");

            // The value array is sized from the token's packet entry for the list size. Each
            // field's 1-based index maps to slot index - 1, and fields with index 0 or below are
            // skipped. Example: a field with index 3 fills values[2].
            int fieldCount = StorageManager.getActiveToken()
                .getPacketEntry(product.getListSize()).getFieldCount();
            String[] values = new String[fieldCount];
            for (TransactionField f : (List<TransactionField>) current.getFields()) {
              int idx = f.getIndex();
              if (idx > 0) {
                values[idx - 1] = f.getValue();
              }
            }

            signing = true;
            if (ActivationUtils.isBiometricEnabled()) {
              BiometricManager bioManager = BiometricManager.getInstance();
              String biometricPrompt = product.getMessage("BiometricDescriptionMessage").getText();
              // Once the sensor recognises the finger, signing goes on as below with the password
              // kept for it.
              bioManager.authenticate(screen, biometricPrompt,
                  product.getError("BiometricAuthenticationFailed").getText(),
                  new BiometricManager.Continuation() {
                    @Override
                    public void proceed() throws ApiException {
                      sign(BiometricManager.getInstance().getPassword(), values, current);
                    }
                  });
            } else {
              String pin = screen.getInput(2);
              sign(pin, values, current);
            }
          }
          break;
        }

        case 13: {
          if (action == 0) {
            reset();
            AbstractFlowManager.getInstance().reloadLastScreen();
          } else {
            entries = (List) getValues().get("PENDING_TRANSACTION_KEY");
            // list items are reported as 200 + their index
            TransactionInfo picked = (TransactionInfo) entries.get(action - 200);
            getValues().put("SELECTED_TRANSACTION_KEY", picked);
            AbstractFlowManager.getInstance().startTimeoutWatch();
            screen.show(ActivationUtils.buildSelectedTransactionScreen(picked));
          }
          break;
        }

        case 20: {
          if (action == 10) {
            LabeledPayloadException response = (LabeledPayloadException)
                getValues().get("RESPONSE_KEY");
            TransactionInfo current = (TransactionInfo)
                getValues().get("SELECTED_TRANSACTION_KEY");
            validateTransaction(response.getName(), current.getKey());
          } else {
            reset();
            AbstractFlowManager.getInstance().reloadLastScreen();
          }
          break;
        }

        default: break;
      }

    } catch (ApiException exception) {
      screen.show(ActivationUtils.wrapError(exception, false));
    }
  }

  @Override
  protected final void onSkip() {
    reset();
    AbstractFlowManager.getInstance().reloadLastScreen();
  }

  @Override
  public final void handleResult(int result) {
  }

  @Override
  public final void handleCancel() {
    // TaskThread sets ready only while it refreshes the flow manager before onComplete, and
    // cancels arriving then are ignored.
    boolean ready = AbstractFlowManager.getInstance().ready;
    if (!ready) {
      switch (screen.getScreenId()) {
        case 1: {
          if (!AbstractFlowManager.getInstance().ready) {
            reset();
          }
          return;
        }
        case 7: {
          if (listLoadFailed) {
            reset();
            AbstractFlowManager.getInstance().reloadLastScreen();
          } else {
            super.handleCancel();
          }
          return;
        }
        case 8: {
          // A visible result view or a signature in progress hands the cancel to the parent.
          // Otherwise, unless validation is running, the user returns to the pending list when an
          // instance is active; if not, the flow resets and the state is resolved.
          boolean hasPrompt = product.getResultView().isVisible() || signing;
          if (hasPrompt) {
            super.handleCancel();
          } else if (!tdsValidating) {
            boolean hasContext = ActivationUtils.hasActiveInstance();
            if (hasContext) {
              showPendingTransactions();
            } else {
              reset();
              AbstractFlowManager.getInstance().resolveState();
            }
          }
          return;
        }
        case 20: {
          if (!tdsValidating) {
            showPendingTransactions();
          }
          return;
        }
        default: return;
      }
    }
  }

  /**
   * Shows the stored pending list, or resets and reloads the last screen when the list is missing
   * or empty, as it is after validateTransaction removed it.
   */
  private void showPendingTransactions() {
    List transactions = (List) getValues().get("PENDING_TRANSACTION_KEY");
    boolean hasItems = transactions != null && !transactions.isEmpty();
    if (hasItems) {
      screen.show(ActivationUtils.buildTransactionListScreen(transactions));
    } else {
      reset();
      AbstractFlowManager.getInstance().reloadLastScreen();
    }
  }

  /**
   * tag is the password typed on screen 7, or null from continueFlow. With biometrics on, the tag
   * is ignored and the biometric password is used instead.
   */
  private void loadTdsList(String tag) throws ApiException {
    if (ActivationUtils.isBiometricEnabled()) {
      BiometricManager bioManager = BiometricManager.getInstance();
      String biometricPrompt = product.getMessage("BiometricDescriptionMessage").getText();
      // Once the sensor recognises the finger, the list is fetched as below with the password
      // kept for it.
      bioManager.authenticate(screen, biometricPrompt,
          product.getError("BiometricAuthenticationFailed").getText(),
          new BiometricManager.Continuation() {
            @Override
            public void proceed() throws ApiException {
              fetchTdsList(BiometricManager.getInstance().getPassword());
            }
          });
    } else {
      fetchTdsList(tag);
    }
  }

  /**
   * The result's name becomes LoadTransactionsTask's account id. The list itself arrives later
   * through that task.
   */
  private void fetchTdsList(String tag) throws ApiException {
    LabeledPayloadException response =
        ActivationUtils.computeTransactionResult(
            product, product.getListIndex(), tag, null, product.isTdsChecked());
    LoadTransactionsTask task = new LoadTransactionsTask(screen, response.getName());
    String waitMsg = product.getMessage("GetTDSListWaitMessage").getText();
    task.start(LoadTransactionsTask.class.getName(), waitMsg, "GetTDSListWaitMessage");
  }

  /** Signs the selected transaction's values with the password, then shows or validates it. */
  private void sign(String pin, String[] values, TransactionInfo current) throws ApiException {
    LabeledPayloadException response =
        ActivationUtils.computeTransactionResult(
            product, product.getListSize(), pin, values, product.isCheckOnLaunch());
    signing = false;
    // A visible result view shows the response and keeps it under RESPONSE_KEY for the validate
    // action; otherwise validation starts at once.
    if (product.getResultView().isVisible()) {
      getValues().put("RESPONSE_KEY", response);
      screen.show(ActivationUtils.buildResponseScreen(response));
    } else {
      validateTransaction(response.getName(), current.getKey());
    }
  }

  private void validateTransaction(String responseData, String transactionKey)
      throws ApiException {
    // The pending list is dropped first, so a later cancel finds no list unless TdsValidationTask
    // stores a new one.
    getValues().remove("PENDING_TRANSACTION_KEY");
    // With the result view enabled, validation runs in the background. Otherwise the flow ends and
    // a template screen is shown.
    if (product.getResultView().isEnabled()) {
      TdsValidationTask task =
          new TdsValidationTask(screen, responseData, transactionKey);
      String waitMsg = product.getMessage("TransactionValidationtWaitMessage").getText();
      task.start(TdsValidationTask.class.getName(), waitMsg, "TransactionValidationtWaitMessage");
    } else {
      reset();
      ScreenModel templateScreen =
          ActivationUtils.buildUnsentSignatureScreen(responseData, transactionKey);
      screen.show(templateScreen);
    }
  }
}
