/*
 * Drives the app's navigation between screens. Screen button actions arrive through
 * handleNavigation, where the host screen's state and then the action pick a branch. Popup answers
 * arrive through handleAction, where flowId picks the branch. Each branch shows a screen, shows a
 * popup, or creates a ScreenState flow and resumes it. While currentFlow is set, both entry points
 * hand the action to that flow, and setScreen, getScreen and refresh use the flow's screen. State
 * shared across calls is selectedCredential, flowId, savedState (a challenge flow captured by
 * reset and replayed by restoreSavedState) and the static tdsPopupShown flag. reset clears the
 * session and leaves flowScreen null, so a screen must be attached again before the next action.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public abstract class AbstractFlowManager {

   /**
    * Host screen used while no flow is active; setScreen replaces it only when currentFlow is
    * null, and reset sets it to null.
    */
   protected ActivityHost flowScreen;

   /**
    * Package-private so FlowStartThread can assign it from its own thread; non-null means
    * navigation and popup actions are forwarded to this flow instead of the state switches.
    */
   ScreenState currentFlow;

   /**
    * Null when no inactivity watch runs; startTimeoutWatch creates one only while this is null,
    * and stopTimeoutWatch clears it again.
    */
   private TimeoutThread timeoutThread;

   /**
    * Nothing in this class assigns it; getInstance throws IllegalStateException while it is still
    * null.
    */
   protected static AbstractFlowManager instance;

   /**
    * Records which popup a later handleAction call answers: 8 for the TDS choice, 20 for the
    * enable popup, 800 for the settings biometric toggle and 801 for the first-start biometric
    * offer; setProtection's continuation also reads it, and reset leaves it unchanged.
    */
   private int flowId;

   /**
    * Account the current operation targets. Several paths read it without a null check, such as
    * the TDS test in dispatchKeyStep, setDeadline and the TDS answers in handleAction.
    */
   private Account selectedCredential;

   /**
    * Filled by reset with SERIAL_KEY, DTFS_KEY and ACTION_INDEX_KEY; restoreSavedState only tests
    * for DTFS_KEY and clears the whole table before rebuilding the flow.
    */
   private Hashtable savedState = new Hashtable();

   /**
    * Set to true by resolveState and reset; only setStopped can turn it back to false.
    */
   private boolean stopped = false;

   public boolean ready = false;

   private boolean active = false;

   /**
    * Static, so it is shared by every instance. It is set when the TDS popup is shown or a
    * transaction flow is auto-started, and only reset clears it, so the choice is offered at most
    * once between resets.
    */
   private static boolean tdsPopupShown = false;

   private static boolean notified = false;

   /**
    * The value -1 means not yet read; getCachedMode fills it lazily and performSecurityChecks
    * overwrites it on every run.
    */
   private byte cachedMode = -1;

   /**
    * Throws instead of returning null, so every static helper here that goes through it fails
    * before the subclass has set instance.
    */
   public static AbstractFlowManager getInstance() {
      if (instance == null) {
         throw new IllegalStateException("AbstractFlowManager not initialized");
      }

      return instance;
   }

   public abstract boolean isSupported();

   public abstract void handleRequest(HttpRequest request) throws ApiException;

   public abstract void onFinish();

   public abstract void prepare();

   public abstract void persistState();

   public abstract boolean isRunning();

   public abstract byte getMode() throws ApiException;

   public abstract String getErrorText();

   public abstract String getPrimaryText();

   public abstract String getStatusText();

   /**
    * Request parameters are always filled in before the subclass handler sees the request; being
    * final, subclasses cannot change this order.
    */
   public final void beginRequest(HttpRequest request) throws ApiException {
      NetworkManager.fillRequestParameters(request);
      this.handleRequest(request);
   }

   public static String getVersion() {
      return "4.6.4";
   }

   public final void setIdle(boolean idle) {}

   /**
    * Moves the running watch's inactivity deadline forward, if a watch exists, and restarts the
    * password expiry in every case; throws IllegalStateException before initialization because of
    * getInstance.
    */
   public static void recordUserActivity() {
      if (AbstractFlowManager.getInstance().timeoutThread != null) {
         AbstractFlowManager.getInstance().timeoutThread.touch();
      }
      PasswordHolder.startOrResetExpiry();
   }

   public static boolean isInstrumented() {
      return false;
   }

   /**
    * While a flow runs, the new screen goes only to that flow and flowScreen keeps its old value
    * until attachScreen or a later call without a flow.
    */
   public final void setScreen(ActivityHost screen) {
      if (this.currentFlow == null) {
         this.flowScreen = screen;
      } else {
         this.currentFlow.setScreen(screen);
      }
   }

   public final ActivityHost getScreen() {
      return this.currentFlow == null ? this.flowScreen : this.currentFlow.getScreen();
   }

   /**
    * Answers a popup button. Nothing happens unless isRunning is true; otherwise any ApiException
    * is shown as an ErrorEvent, and onFinish runs afterwards whether or not an error occurred.
    */
   public final void handleAction(int action) {
      if (this.isRunning()) {
         try {
            if (this.currentFlow != null) {
               this.currentFlow.handleResult(action);
            } else if (this.flowId == 8) {
               if (action == 7) {
                  this.selectedCredential.setTds("NEVER");
                  StorageManager.getInstance().save();
               } else if (action == 6) {
                  this.selectedCredential.setTds("ALWAYS");
                  StorageManager.getInstance().save();
               }

               this.currentFlow = new TransactionFlow(this.flowScreen);
               this.currentFlow.resume();
            } else if (this.flowId == 20) {
               if (action == 17) {
                  PasswordHolder.clearPassword();
                  this.selectedCredential = StorageManager.getInstance().getSelectedAccount();
                  this.currentFlow = new ActivatedRequest(this.flowScreen);
                  this.currentFlow.resume();
               }
            } else if (this.flowId == 800 || this.flowId == 801) {
               if (action == 17) {
                  if (ActivationUtils.isBiometricActive()) {
                     try {
                        BiometricPage biometricPage = FlowManager.getActiveTable().getSettings().getBiometric();
                        this.setProtection(biometricPage, null, ActivationUtils.hasLinkedAccounts());
                     } catch (PlainException e) {
                        this.abortFlow();
                     }
                  } else if (StorageManager.getActiveToken().isPasswordProtected()) {
                     this.flowScreen
                              .showScreen(
                                       ActivationUtils
                                                .buildBiometricPrompt());
                  } else {
                     // An empty password only passes checkPassword when requiresPassword reports
                     // that no password is needed.
                     this.checkPassword("");
                  }
               } else if (this.flowId == 801) {
                  this.dispatchKeyStep(true);
               }
            }
         } catch (ApiException e) {
            this.flowScreen.showEvent(
                     new ErrorEvent(e));
         }

         this.onFinish();
      }
   }

   /**
    * Runs the cancel logic and onFinish only while running, the same guard the two action handlers
    * use.
    */
   public final void abortFlow() {
      if (this.isRunning()) {
         this.resolveState();
         this.onFinish();
      }
   }

   /**
    * Marks the manager stopped before unwinding. An active flow is only asked to cancel. Without
    * one, the screen state decides what happens.
    */
   public final void resolveState() {
      try {
         this.stopped = true;
         if (this.currentFlow == null) {
            // Without a flow, cancel depends on the host screen's state: 0 goes back, 3, 6, 7, 8
            // and 19 may restart activation, and 31 drops to state 0 and replays
            // restoreSavedState.
            switch (this.flowScreen.getState()) {
               case 0:
                  this.flowScreen.goBack();
                  break;
               case 3:
               case 6:
               case 7:
               case 8:
               case 19:
                  // Accounts are tidied only when no active instance exists and the device is not
                  // registered; the default flow then starts whenever no active instance exists.
                  if (!ActivationUtils.hasActiveInstance()) {
                     if (!ActivationUtils.isRegisteredDevice()) {
                        List accounts = StorageManager.getInstance().getState().getAccounts();
                        boolean anyValid = false;

                        // Stops at the first account whose token exists and is valid; for accounts
                        // [A without token, B valid], the loop ends after index 1 with anyValid
                        // true.
                        for (int index = 0; index < accounts.size() && !anyValid; ++index) {
                           ActivationData token = StorageManager
                                    .getToken((Account) accounts.get(index));
                           anyValid = token != null && token.isValid();
                        }

                        // If any account still has a valid token, the whole account list is
                        // cleared; otherwise the selected account becomes the default. The
                        // selection is then dropped on both the singleton and this object.
                        if (anyValid) {
                           StorageManager.getInstance().getState().getAccounts()
                                    .clear();
                        } else {
                           StorageManager.getInstance().getState()
                                    .setDefaultAccount(this.selectedCredential);
                        }

                        StorageManager.getInstance().save();
                        getInstance().selectedCredential = null;
                        this.selectedCredential = null;
                     }

                     this.startDefaultFlow();
                  }
                  break;
               case 31:
                  // performSecurityChecks sets state 31 before its SV and location errors, so
                  // cancelling here returns to state 0 and retries the restore and EULA path.
                  this.flowScreen.setState(0);
                  this.restoreSavedState();
                  break;
               default:
                  break;
            }
         } else {
            this.currentFlow.handleCancel();
         }
      } catch (ApiException e) {
         this.flowScreen.showEvent(
                  ActivationUtils
                           .wrapError(e, false));
      }

   }

   /**
    * Dismisses the progress indicator on whichever screen getScreen would return.
    */
   public final void refresh() {
      if (this.currentFlow != null) {
         this.currentFlow.getScreen().dismissProgress();
      } else {
         this.flowScreen.dismissProgress();
      }

   }

   /**
    * Handles a screen button. Any inactivity watch is stopped first and must be started again with
    * startTimeoutWatch. Without a flow, the host screen's state and then the action choose the
    * branch; with a flow, the action is forwarded. ApiExceptions become error events, and onFinish
    * runs after every action handled while running.
    */
   public final void handleNavigation(int action) {
      if (this.isRunning()) {
         this.stopTimeoutWatch();

         try {
            if (this.currentFlow == null) {
               switch (this.flowScreen.getState()) {
                  // If the startup checks throw an ApiException, it reaches the catch below, so
                  // restoreSavedState is skipped and the error is shown instead.
                  case 0:
                     this.performSecurityChecks(false);
                     this.restoreSavedState();
                     break;
                  // State 1 maps the action to a step: 0 back, 8 transaction signing, 28
                  // presenter, 9 settings, 20 enable popup, 100–199 challenge flow at index
                  // action-100, and 600–699 application page at index action-600. For example, 103
                  // opens the challenge flow for application 3.
                  case 1:
                     if (action == 0) {
                        // In multi-account mode, going back forgets the selection and returns to
                        // the account list instead of leaving the screen.
                        if (ActivationUtils.isMultiAccount()) {
                           this.selectedCredential = null;
                           this.flowScreen
                                    .showScreen(
                                             ActivationUtils
                                                      .buildAccountList());
                        } else {
                           this.flowScreen.goBack();
                        }
                     } else if (action == 8) {
                        // Action 8 casts the application at the selected index to
                        // TransactionSigningPage.
                        TransactionSigningPage selectedPage = (TransactionSigningPage) FlowManager
                                 .getActiveTable().getApplications()
                                 .getApplications().get(FlowManager
                                          .getActiveTable().getApplications()
                                          .getSelectedIndex());
                        // The popup appears only when the account's choice is still "LATER" and
                        // the page has TDS checked. getTds must not return null here. In every
                        // other case the transaction flow starts directly.
                        if (!tdsPopupShown && this.selectedCredential != null
                                 && this.selectedCredential.getTds()
                                          .equals("LATER")
                                 && selectedPage.isTdsChecked()) {
                           // The flag is raised before the popup is shown, so a repeated action 8
                           // starts the flow directly. flowId 8 routes the answer to handleAction,
                           // where the buttons mean Later 5, Always 6 and Never 7.
                           tdsPopupShown = true;
                           // Show custom TDS choices prompt
                           this.flowId = 8;
                           ActivityHost screen = this.flowScreen;
                           ApplicationsSection applications = FlowManager
                                    .getActiveTable().getApplications();
                           TransactionSigningPage page = (TransactionSigningPage) applications
                                    .getApplications()
                                    .get(applications.getSelectedIndex());
                           PopupMessage popup = new PopupMessage(
                                    "popup_tdsChoice",
                                    page.getMessage("TDSChoiceMessage").getValue());
                           popup.addButton(page
                                    .getMessage("TDSChoiceLater").getValue(),
                                    5);
                           popup.addButton(page
                                    .getMessage("TDSChoiceAlways").getValue(),
                                    6);
                           popup.addButton(page
                                    .getMessage("TDSChoiceNever").getValue(),
                                    7);
                           screen.showPopup(popup);
                        } else {
                           this.currentFlow = new TransactionFlow(
                                    this.flowScreen);
                           this.currentFlow.resume();
                        }
                     } else if (action == 28) {
                        this.currentFlow = new TransactionPresenter(
                                 this.flowScreen);
                        this.currentFlow.resume();
                     } else if (action == 9) {
                        this.flowScreen
                                 .showScreen(
                                          ActivationUtils
                                                   .buildSettingsScreen());
                     } else if (action == 20) {
                        this.flowId = 20;
                        this.flowScreen
                                 .showPopup(
                                          ActivationUtils
                                                   .createEnablePopup());
                     } else if (action >= 100 && action < 200) {
                        this.currentFlow = new ChallengeResponseFlow(
                                 this.flowScreen, action - 100);
                        this.currentFlow.resume();
                     } else if (action >= 600 && action < 700) {
                        EmptyPage emptyPage = (EmptyPage) FlowManager
                                 .getActiveTable().getApplications()
                                 .getApplications().get(action - 600);
                        this.flowScreen
                                 .showScreen(
                                          ActivationUtils
                                                   .buildPageScreen(emptyPage, 42));
                     }
                     break;
                  case 2:
                     // State 2 branches on the action alone; in the default branch, 700–799 opens
                     // settings page action-700, so 702 opens page index 2.
                     switch (action) {
                        case 0:
                           // Returns to the menu, possibly auto-starting the key step through
                           // proceedOrShow(true).
                           this.proceedOrShow(true);
                           break;
                        case 11:
                           this.flowScreen
                                    .showScreen(
                                             ActivationUtils
                                                      .buildProviderInfoScreen());
                           break;
                        case 12: {
                           // Builds one list item per stored account when linked accounts exist,
                           // otherwise a single default item.
                           ArrayList items = new ArrayList();
                           if (ActivationUtils.hasLinkedAccounts()) {
                              List accounts = StorageManager.getInstance()
                                       .getState().getAccounts();

                              for (int index = 0; index < accounts.size(); ++index) {
                                 items.add(ActivationUtils
                                          .buildAccountItem((Account) accounts
                                                   .get(index)));
                              }
                           } else {
                              items.add(ActivationUtils.buildDefaultItem());
                           }

                           this.flowScreen.showScreen(ActivationUtils
                                    .buildAccountPage(items));
                           break;
                        }
                        case 13:
                           this.flowScreen
                                    .showScreen(
                                             ActivationUtils
                                                      .buildChangePasswordScreen());
                           break;
                        case 14: {
                           // Reuses the singleton's selected account and marks the request as
                           // already prompted. The flow follows the device mode, as for 25; the
                           // licence flow keeps prompted for a biometric popup it showed itself.
                           ActivationFlow request = ActivationUtils.isMultiDevice()
                                    ? new LicenseActivationState(this.flowScreen)
                                    : new ActivatedRequest(this.flowScreen);
                           request.pendingInstance = getInstance().selectedCredential;
                           request.prompted = request instanceof ActivatedRequest;
                           this.currentFlow = request;
                           this.currentFlow.resume();
                           break;
                        }
                        case 15:
                           this.flowScreen
                                    .showScreen(
                                             ActivationUtils
                                                      .buildOfflineTimeSyncScreen());
                           break;
                        case 16: {
                           // Starts StatusTask with the localized wait message and its message
                           // key, so the server time request runs as a background task.
                           StatusTask statusTask = new StatusTask(this.flowScreen);
                           String waitMessage = FlowManager.getActiveTable()
                                    .getSettings().getOnlineTimeSync().getMessage(
                                             "GetServerTimeWaitMessage")
                                    .getValue();
                           statusTask.start(StatusTask.class.getName(), waitMessage,
                                    "GetServerTimeWaitMessage");
                           break;
                        }
                        case 19:
                           this.currentFlow = new HomeFlow(this.flowScreen);
                           this.currentFlow.resume();
                           break;
                        case 25:
                           // Unlike action 14, prompted is left at its default here.
                           if (ActivationUtils.isMultiDevice()) {
                              LicenseActivationState licenseState = new LicenseActivationState(
                                       this.flowScreen);
                              licenseState.pendingInstance = getInstance().selectedCredential;
                              this.currentFlow = licenseState;
                           } else {
                              ActivatedRequest request = new ActivatedRequest(this.flowScreen);
                              request.pendingInstance = getInstance().selectedCredential;
                              this.currentFlow = request;
                           }

                           // The added instance gets an account of its own; going back returns
                           // to the pending one.
                           this.selectedCredential = null;
                           this.currentFlow.resume();
                           break;
                        case 26:
                           this.currentFlow = new InstanceNameState(
                                    this.flowScreen);
                           this.currentFlow.resume();
                           break;
                        case 27:
                           this.currentFlow = new DeleteInstanceFlow(
                                    this.flowScreen);
                           this.currentFlow.resume();
                           break;
                        case 400:
                           this.flowScreen
                                    .showScreen(
                                             ActivationUtils
                                                      .buildLanguageScreen());
                           break;
                        case 800:
                           // flowId is set first, so a later 17 in handleAction changes protection
                           // and the continuation returns to settings. With biometrics on, the
                           // deactivation popup maps Yes to 17 and No to 0; otherwise the enable
                           // popup is shown.
                           this.flowId = 800;
                           if (ActivationUtils.isBiometricActive()) {
                              ActivityHost screen = this.flowScreen;
                              BiometricPage biometricPage = FlowManager.getActiveTable()
                                       .getSettings()
                                       .getBiometric();
                              String message = biometricPage
                                       .getMessage("DeactivationMessage")
                                       .getValue();
                              PopupMessage popup = new PopupMessage(
                                       "popup_biometricSensorDeactivation",
                                       message);
                              popup.addButton(biometricPage.getButton("Yes").getValue(),
                                       17);
                              popup.addButton(biometricPage.getButton("No").getValue(),
                                       0);
                              screen.showPopup(popup);
                           } else {
                              this.flowScreen
                                       .showPopup(
                                                ActivationUtils
                                                         .createBiometricPopup());
                           }
                           break;
                        default:
                           if (action >= 700 && action < 800) {
                              EmptyPage emptyPage = (EmptyPage) FlowManager
                                       .getActiveTable().getSettings()
                                       .getPages().get(action - 700);
                              this.flowScreen
                                       .showScreen(
                                                ActivationUtils
                                                         .buildPageScreen(emptyPage, 43));
                           }
                     }
                     break;
                  case 3:
                     // Any non-zero action submits fields 0, 1 and 14 to changeLocalPassword; 0
                     // skips it. If the change throws, the error is shown and the settings screen
                     // is not rebuilt.
                     if (action != 0) {
                        ActivationUtils.changeLocalPassword(
                                 this.flowScreen.getField(0),
                                 this.flowScreen.getField(1),
                                 this.flowScreen.getField(14));
                     }

                     this.flowScreen
                              .showScreen(
                                       ActivationUtils
                                                .buildSettingsScreen());
                     break;
                  case 4:
                     this.flowScreen
                              .showScreen(
                                       ActivationUtils
                                                .buildSettingsScreen());
                     break;
                  case 5:
                     // Action 0 declines and goes back. Any other action records and saves EULA
                     // acceptance before continueFlow, so restoreSavedState skips the EULA screen
                     // afterwards.
                     if (action == 0) {
                        this.flowScreen.goBack();
                     } else {
                        StorageManager.getInstance().getState().setEulaAccepted(true);
                        StorageManager.getInstance().save();
                        this.continueFlow();
                     }
                     break;
                  case 14:
                     this.flowScreen
                              .showScreen(
                                       ActivationUtils
                                                .buildSettingsScreen());
                     break;
                  case 22:
                     // Field 10 is parsed as milliseconds and cut to whole seconds before
                     // secondsUntil; for example, "1500000" passes 1500. setDeadline needs a
                     // selected account.
                     if (action != 0) {
                        long deadline = TicketContext.secondsUntil(Long.parseLong(this.flowScreen
                                 .getField(10)) / 1000L);
                        getInstance().setDeadline(deadline);
                        StorageManager.getInstance().save();
                     }

                     this.flowScreen
                              .showScreen(
                                       ActivationUtils
                                                .buildSettingsScreen());
                     break;
                  case 25:
                     // The cached password is cleared on every action in state 25. Action 21 picks
                     // the last used account and allows a flow start, while 300 and above picks
                     // stored account action-300 without one, so 302 selects the third account.
                     PasswordHolder.clearPassword();
                     if (action == 0) {
                        this.flowScreen.goBack();
                     } else if (action == 25) {
                        this.selectedCredential = null;
                        if (ActivationUtils.isMultiDevice()) {
                           this.currentFlow = new LicenseActivationState(
                                    this.flowScreen);
                        } else {
                           this.currentFlow = new ActivatedRequest(
                                    this.flowScreen);
                        }

                        this.currentFlow.resume();
                     } else if (action == 20) {
                        this.flowId = 20;
                        this.flowScreen
                                 .showPopup(
                                          ActivationUtils
                                                   .createEnablePopup());
                     } else if (action == 21) {
                        this.selectedCredential = StorageManager.getInstance()
                                 .getState().getLastAccount();
                        this.dispatchKeyStep(true);
                     } else {
                        this.selectedCredential = (Account) StorageManager.getInstance()
                                 .getState().getAccounts().get(action - 300);
                        this.dispatchKeyStep(false);
                     }
                     break;
                  case 27:
                     // Action 400+i stores entries[i][0] as the language, saves, and reloads the
                     // tables before the settings are rebuilt, so 401 selects entries[1][0].
                     if (action == 0) {
                        this.flowScreen
                                 .showScreen(
                                          ActivationUtils
                                                   .buildSettingsScreen());
                     } else {
                        String name = FlowManager.getInstance().getEntries()[action - 400][0];
                        StorageManager.getInstance().getState().setLanguage(name);
                        StorageManager.getInstance().save();
                        FlowManager.getInstance().loadTables();
                        this.flowScreen
                                 .showScreen(
                                          ActivationUtils
                                                   .buildSettingsScreen());
                     }
                     break;
                  case 42:
                     this.proceedOrShow(true);
                     break;
                  case 43:
                     this.flowScreen
                              .showScreen(
                                       ActivationUtils
                                                .buildSettingsScreen());
                     break;
                  case 44:
                     // Back returns to settings when answering the settings toggle (800); for the
                     // first-start offer it continues the key step without protection. Any other
                     // action submits field 2 as the password.
                     if (action == 0) {
                        if (this.flowId == 800) {
                           this.flowScreen
                                    .showScreen(
                                             ActivationUtils
                                                      .buildSettingsScreen());
                        } else {
                           this.dispatchKeyStep(true);
                        }
                     } else {
                        this.checkPassword(this.flowScreen.getField(2));
                     }
                     break;
                  default:
                     break;
               }
            } else {
               // With a flow active, the action is passed on unchanged whatever the host screen's
               // state.
               this.currentFlow.dispatch(action);
            }
         } catch (ApiException e) {
            // Only the camera-permission error code is wrapped with the true flag; every other
            // error uses false.
            if ("CameraPermissionRequired".equals(e.getErrorCode())) {
               this.flowScreen
                        .showEvent(
                                 ActivationUtils.wrapError(e, true));
            } else {
               this.flowScreen
                        .showEvent(
                                 ActivationUtils.wrapError(e, false));
            }
         }

         this.onFinish();
      }

   }

   /**
    * Runs startup checks in a fixed order: storage and tables are reloaded, the mode is refreshed,
    * root blocking is checked, active accounts are deactivated, the multi-device application is
    * checked, the geolocation fetch is launched, the device id is computed, the SV label is
    * compared and location service is checked. Any Throwable, checked or not, leaves undeclared
    * through sneakyThrow. skipLocationCheck only skips the last check.
    */
   final void performSecurityChecks(boolean skipLocationCheck) {
      try {
         StorageManager.instance.loadFromStorage();
         FlowManager.getInstance().loadTables();
         StoreHolder table = FlowManager.getActiveTable();
         this.cachedMode = this.getMode();
         RootDetectionPage rootPage = table.getRootDetection();
         // Blocks only when the mode is 2 and the root detection page's action is exactly "block".
         if (this.cachedMode == 2 && "block".equals(rootPage.getRootAction())) {
            throw new ApiException("RootDetection", rootPage.getText("RootDetection").getValue());
         }

         BiometricManager.getInstance();
         List accounts = StorageManager.getInstance().getState().getAccounts();

         // Every active account is deactivated. Active accounts must have a token, or getSerialNumber
         // fails.
         for (int index = accounts.size() - 1; index >= 0; --index) {
            if (((Account) accounts.get(index)).isActive()) {
               ((Account) accounts.get(index)).setActive(false);
               ActivationData token = StorageManager.getToken((Account) accounts.get(index));
               BiometricManager.getInstance();
               token.getSerialNumber();
            }
         }

         StorageManager.getInstance().save();
         ActivationRoot clientStore = table.getActivationList();
         if (ActivationUtils.isMultiDevice()) {
            // In multi-device mode, the label's hex is decoded into an ActivationData and tested;
            // the error text comes from the response of the first multi-device activation entry.
            byte[] label = ActivationUtils.hexToBytes(clientStore.getLabel());
            if (!ActivationUtils.hasPostActivationApplication(new ActivationData(label))) {
               PostActivation postActivation = ((MultiDeviceActivation) clientStore.getMultiDeviceActivations()
                        .get(0)).getResponse();
               throw new ApiException("MultiDeviceActivationCryptoApplicationIndexIncorrect",
                        postActivation.getText("MultiDeviceActivationCryptoApplicationIndexIncorrect").getValue());
            }
         }

         AbstractGeolocationManager geolocationManager = AbstractGeolocationManager.getInstance();
         RetrySettings retrySettings = FlowManager.getActiveTable().getStatusStore().getRetrySettings();
         if (retrySettings.isEnabled()) {
            // The fetch runs on its own thread and writes its result into the geolocation manager;
            // the location check below does not wait for it.
            new Thread(new GeolocationTask(geolocationManager, retrySettings)).start();
         }

         DeviceIdentifierManager.getInstance().computeDeviceId();
         StorageManager storage = StorageManager.getInstance();
         storage.removeAll();
         ActivationPage statusStore = table.getStatusStore();
         if (statusStore.isReactivateOnSvUpdate()) {
            InstanceList state = storage.getState();
            List storedAccounts = state.getAccounts();
            // Stored instances belong to another label: drop them
            if (storedAccounts.size() > 0
                     && !ActivationUtils.bytesToHex(((Account) storedAccounts.get(0)).getSv())
                              .equals(clientStore.getLabel())) {
               state.getAccounts().clear();
               state.setDefaultAccount(null);
               storage.save();
               this.flowScreen.setState(31);
               throw new ApiException("SVModified",
                        statusStore.getText("SVModified").getValue());
            }
         }

         // Location service must be on only when retry settings are enabled and the caller did not
         // ask to skip this check.
         if (statusStore.getRetrySettings().isEnabled() && !skipLocationCheck
                  && !geolocationManager.isLocationEnabled()) {
            this.flowScreen.setState(31);
            throw new ApiException("LocationServiceDisabled",
                     statusStore.getText("LocationServiceDisabled").getValue());
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   /**
    * If reset captured a challenge flow, it is rebuilt for the account whose token serial matches
    * SERIAL_KEY, or with no account if none matches. Every account scanned must have a token.
    * Otherwise, a missing EULA configuration counts as accepted, an unaccepted configured EULA
    * shows its screen, and the rest goes to continueFlow.
    */
   private void restoreSavedState() {
      if (this.savedState.containsKey("DTFS_KEY")) {
         int actionIndex = Integer.parseInt((String) this.savedState.get("ACTION_INDEX_KEY"));
         String serial = (String) this.savedState.get("SERIAL_KEY");
         Account found = null;
         List accounts = StorageManager.getInstance().getState().getAccounts();

         for (int index = 0; found == null && index < accounts.size(); ++index) {
            if (serial.equals(StorageManager.getToken((Account) accounts.get(index)).getSerialNumber())) {
               found = (Account) accounts.get(index);
            }
         }

         this.selectedCredential = found;
         String[] dtfsLabels = (String[]) this.savedState.get("DTFS_KEY");
         // Cleared before the flow resumes, so the same challenge is restored only once.
         this.savedState.clear();
         this.currentFlow = new ChallengeResponseFlow(this.flowScreen, actionIndex, dtfsLabels);
         this.currentFlow.resume();
      } else {
         if (!FlowManager.getActiveTable().getEula().isConfigured()
                  && !StorageManager.getInstance().getState().isEulaAccepted()) {
            StorageManager.getInstance().getState().setEulaAccepted(true);
            StorageManager.getInstance().save();
         }

         if (FlowManager.getActiveTable().getEula().isConfigured()
                  && !StorageManager.getInstance().getState().isEulaAccepted()) {
            this.flowScreen
                     .showScreen(
                              ActivationUtils
                                       .buildEulaScreen());
         } else {
            this.continueFlow();
         }
      }

   }

   /**
    * In multi-account mode the account list is shown when any account exists, and activation
    * starts otherwise. In single-account mode, exactly one stored account becomes the selection;
    * with zero or several, the selection is kept as is. The key step then follows.
    */
   private void continueFlow() {
      List accounts = StorageManager.getInstance().getState().getAccounts();
      if (ActivationUtils.isMultiAccount()) {
         if (accounts.size() > 0) {
            this.flowScreen.showScreen(ActivationUtils.buildAccountList());
         } else {
            this.startDefaultFlow();
         }
      } else {
         if (accounts.size() == 1) {
            this.selectedCredential = (Account) accounts.get(0);
         }

         this.dispatchKeyStep(true);
      }

   }

   /**
    * Without a configured active token, activation starts. Otherwise, the biometric offer is shown
    * once on devices with the hardware, because the asked flag is saved first. An ALWAYS TDS
    * choice in single-device mode without a secure-channel action starts TransactionFlow.
    * Everything else goes to application matching.
    */
   private void dispatchKeyStep(boolean startFlow) {
      ActivationData token = StorageManager.getActiveToken();
      if (token != null && token.isConfigured()) {
         if (!StorageManager.getInstance().getState().isBiometricAsked() && ActivationUtils.hasBiometricHardware()) {
            // Show biometric prompt
            this.flowId = 801;
            StorageManager.getInstance().getState().setBiometricAsked(true);
            StorageManager.getInstance().save();
            this.flowScreen
                     .showPopup(
                              ActivationUtils.createBiometricPopup());
         } else if (!ActivationUtils.isMultiDevice()
                  && !ActivationUtils.hasSecureChannelAction()
                  && "ALWAYS".equals(this.selectedCredential.getTds())) {
            this.currentFlow = new TransactionFlow(this.flowScreen);
            this.currentFlow.resume();
         } else {
            this.selectTargetItem(startFlow);
         }
      } else {
         this.startDefaultFlow();
      }

   }

   /**
    * Validates the password, rejecting an empty one only when requiresPassword says so and
    * checking the character set only when it is restricted. With linked accounts, the password is
    * saved in the three-argument form and protection covers every linked account; otherwise only
    * the selection is protected. A PlainException aborts the flow.
    */
   private void checkPassword(String password) throws ApiException {
      try {
         BiometricPage biometricPage = FlowManager.getActiveTable().getSettings().getBiometric();
         if (ActivationUtils.isEmpty(password) && ActivationUtils.requiresPassword()) {
            throw new ApiException(biometricPage.getText("PasswordEmpty").getValue());
         }

         if (ActivationUtils.isPasswordCharsetRestricted() && !ActivationUtils.isAlphanumeric(password)) {
            throw new ApiException(biometricPage.getText("PasswordCharactersInvalid").getValue());
         }

         if (ActivationUtils.hasLinkedAccounts()) {
            ActivationUtils.savePassword(password, biometricPage, true);
            this.setProtection(biometricPage, password, true);
            return;
         }

         StorageManager.getActiveToken();
         ActivationUtils.savePassword(password, biometricPage);
         this.setProtection(biometricPage, password, false);
      } catch (PlainException e) {
         this.abortFlow();
      }
   }

   /**
    * Asks the sensor. Once it recognises the finger, protection is turned on with the password (off
    * with null) for the selected instance, and with allLinked for every linked one too, then saved;
    * the flow goes on where cancel would take it: the settings (800), or the key step.
    */
   private void setProtection(BiometricPage biometricPage, final String password, final boolean allLinked) {
      BiometricManager.getInstance().authenticate(this.flowScreen,
               biometricPage.getMessage("BiometricDescriptionMessage").getValue(),
               biometricPage.getText("BiometricAuthenticationFailed").getValue(), new BiometricManager.Continuation() {
                  @Override
                  public void proceed() throws ApiException {
                     List accounts = StorageManager.getInstance().getState().getAccounts();
                     for (int index = 0; index < accounts.size(); ++index) {
                        Account account = (Account) accounts.get(index);
                        // Accounts are compared by identity with selectedCredential, so with no
                        // selection only linked accounts, and only when allLinked is set, are
                        // changed.
                        if (account == selectedCredential || allLinked && account.isLinked()) {
                           BiometricManager.getInstance().protect(account, password);
                        }
                     }

                     // Saved once, after every matching account has been changed.
                     StorageManager.getInstance().save();
                     if (flowId == 800) {
                        flowScreen.showScreen(ActivationUtils.buildSettingsScreen());
                     } else {
                        dispatchKeyStep(true);
                     }
                  }
               });
   }

   public final void showMessage() {
      this.flowScreen.showScreen(ActivationUtils.buildAccountList());
   }

   /**
    * Runs application matching without starting a flow, so it always ends at proceedOrShow(false)
    * and the main menu.
    */
   public final void retry() {
      this.selectTargetItem(false);
   }

   /**
    * Finds the first application matching the selected name by a key that depends on its type:
    * profile name, signing-page id, or transaction header. An empty name never matches.
    * Without startFlow or without a match, the main menu is shown.
    */
   private void selectTargetItem(boolean startFlow) {
      List applications = FlowManager.getActiveTable().getApplications().getApplications();
      String selectedName = FlowManager.getActiveTable().getApplications().getName();
      int selectedIndex = -1;
      if (!ActivationUtils.isEmpty(selectedName)) {
         // Find the first application matching the selected name
         for (int index = 0; index < applications.size() && selectedIndex == -1; ++index) {
            Object application = applications.get(index);
            if (application instanceof DataFieldsActivation) {
               DataFieldsActivation profile = (DataFieldsActivation) application;
               if (selectedName.equals(profile.getName()) && ActivationUtils.isDataFieldEnabled(profile)) {
                  selectedIndex = index;
               }
            } else if (application instanceof TransactionSigningPage) {
               TransactionSigningPage page = (TransactionSigningPage) application;
               if (selectedName.equals(page.getTransactionData()) && ActivationUtils.hasTransactionSigningApplications(page)) {
                  selectedIndex = index;
               }
            } else if (application instanceof SecureTransaction
                     && selectedName.equals(((SecureTransaction) application).getHeader())
                     && ActivationUtils.hasSecureChannelAction()) {
               selectedIndex = index;
            }
         }
      }

      // For example, with applications [signing page, profile "X"] and selected name "X", the
      // profile at index 1 matches and starts ChallengeResponseFlow for index 1. A signing page
      // match shows the menu and starts the flow on FlowStartThread.
      if (startFlow && selectedIndex != -1) {
         Object application = FlowManager.getActiveTable().getApplications().getApplications()
                  .get(selectedIndex);
         if (application instanceof DataFieldsActivation) {
            this.currentFlow = new ChallengeResponseFlow(this.flowScreen, selectedIndex);
            this.currentFlow.resume();
         } else if (application instanceof SecureTransaction) {
            this.currentFlow = new TransactionPresenter(this.flowScreen);
            this.currentFlow.resume();
         } else {
            // Marking the popup as shown stops the TDS choice from being offered for this
            // automatic start. The menu is shown, and the flow itself starts on a separate thread
            // after the menu call returns.
            tdsPopupShown = true;
            this.proceedOrShow(false);
            new FlowStartThread(this).start();
         }
      } else {
         this.proceedOrShow(false);
      }

   }

   public final void reloadLastScreen() {
      this.proceedOrShow(true);
   }

   /**
    * With proceed true, the key step runs only if a startup action exists, no password is cached,
    * no account has expired, the device is in single-account mode and no activation is pending.
    * Any failed condition, or proceed false, shows the main menu. Because the key step may reach
    * proceedOrShow(false), the chain stops there.
    */
   public final void proceedOrShow(boolean proceed) {
      if (proceed && ActivationUtils.hasStartupAction()
               && !ActivationUtils.isPasswordCached()
               && !ActivationUtils.hasExpiredAccounts()
               && !ActivationUtils.isMultiAccount()
               && !ActivationUtils.isActivationPending()) {
         this.dispatchKeyStep(true);
      } else {
         this.flowScreen.showScreen(ActivationUtils.buildMainMenu());
      }

   }

   /**
    * Chooses license activation on multi-device setups and ActivatedRequest otherwise, the same
    * choice as action 25 and the default activation paths.
    */
   public final void startDefaultFlow() {
      if (ActivationUtils.isMultiDevice()) {
         this.currentFlow = new LicenseActivationState(this.flowScreen);
      } else {
         this.currentFlow = new ActivatedRequest(this.flowScreen);
      }

      this.currentFlow.resume();
   }

   public final void showHome() {
      this.flowScreen.showScreen(ActivationUtils.buildSettingsScreen());
   }

   /**
    * Clears saved state so a later start cannot restore an old challenge flow. attachScreen also
    * drops the current flow. The last entry with a matching name wins, and with no match the
    * flow keeps its first activation entry.
    */
   public final void startTransfer(InstanceActivationMessage payload, String entryName, ActivityHost screen) {
      this.savedState.clear();
      this.attachScreen(screen);
      LicenseActivationState licenseState = new LicenseActivationState(this.flowScreen);
      for (ActivationState entry : (List<ActivationState>) FlowManager.getActiveTable().getActivationList()
               .getActivationEntries()) {
         if (entry.getName().equals(entryName)) {
            licenseState.currentOption = entry;
         }
      }

      this.currentFlow = licenseState;
      ((LicenseActivationState) getInstance().currentFlow).activateInstance(payload);
   }

   /**
    * With at most one stored account and no credential, the screen goes back. Otherwise, a missing
    * or stale active token makes the previous selection the saved default before the selection is
    * replaced. A given credential then opens settings; linked accounts end at the main menu;
    * multi-account mode outside state 25 shows the account list; any other case goes back.
    */
   public final void startWithCredential(Account credential, ActivityHost screen) {
      this.attachScreen(screen);
      if (StorageManager.getInstance().getState().getAccounts().size() <= 1
               && credential == null) {
         this.flowScreen.goBack();
      } else {
         ActivationData token = StorageManager.getActiveToken();
         if (token == null || token.needsRefresh()) {
            StorageManager.getInstance().getState()
                     .setDefaultAccount(getInstance().selectedCredential);
            StorageManager.getInstance().save();
         }

         this.selectedCredential = null;
         if (credential != null) {
            this.selectedCredential = credential;
            this.showHome();
         } else if (ActivationUtils.hasLinkedAccounts()) {
            this.selectTargetItem(false);
         } else if (ActivationUtils.isMultiAccount()
                  && this.getScreen().getState() != 25) {
            this.showMessage();
         } else {
            this.flowScreen.goBack();
         }
      }

   }

   /**
    * Starts the inactivity watch only if a password is held, geolocation settings are enabled, the
    * active token is password-protected and no watch is running. The first failed condition stops
    * the check, and ApiExceptions become error events.
    */
   public final void startTimeoutWatch() {
      try {
         if (PasswordHolder.hasPassword()
                  && FlowManager.getActiveTable().getStatusStore().getGeolocationSettings().isEnabled()
                  && StorageManager.getActiveToken().isPasswordProtected()
                  && this.timeoutThread == null) {
            this.timeoutThread = new TimeoutThread(this, (byte) 0);
            this.timeoutThread.start();
         }
      } catch (ApiException e) {
         this.flowScreen.showEvent(ActivationUtils.wrapError(e, false));
      }

   }

   /**
    * TimeoutThread.interrupt only raises its stop flag; dropping the reference lets a later
    * startTimeoutWatch create a fresh thread.
    */
   private void stopTimeoutWatch() {
      if (this.timeoutThread != null) {
         this.timeoutThread.interrupt();
         this.timeoutThread = null;
      }

   }

   /**
    * Drops any flow together with the old screen, so the next actions go through the state
    * switches on this screen.
    */
   public final void attachScreen(ActivityHost screen) {
      this.flowScreen = screen;
      this.currentFlow = null;
   }

   public final ScreenState getCurrentFlow() {
      return this.currentFlow;
   }

   public final void setCurrentFlow(ScreenState flow) {
      this.currentFlow = flow;
   }

   public final boolean isStopped() {
      return this.stopped;
   }

   public final void setStopped(boolean stopped) {
      this.stopped = stopped;
   }

   public final Account getSelectedCredential() {
      return this.selectedCredential;
   }

   /**
    * Reads the timestamp slot for default or non-default accounts, counting no selection as
    * non-default; setDeadline writes the same slot but needs a selected account.
    */
   public final long getAvailableCount() {
      boolean persistent = this.selectedCredential == null ? false : this.selectedCredential.isDefault();
      return StorageManager.getInstance().getState().getTimestamp(persistent);
   }

   public final void setDeadline(long deadline) {
      StorageManager.getInstance().getState().setTimestamp(deadline, this.selectedCredential.isDefault());
   }

   public final void setSelectedCredential(Account credential) {
      this.selectedCredential = credential;
   }

   /**
    * If getMode itself returns -1, the value stays unset and getMode is asked again on the next
    * call.
    */
   public final byte getCachedMode() throws ApiException {
      if (this.cachedMode == -1) {
         this.cachedMode = this.getMode();
      }

      return this.cachedMode;
   }

   /**
    * Ends the session. First, if the status store is modified and a challenge flow needing DTFS is
    * on screen state 6, its serial, labels and index are saved for restoreSavedState. Then tasks
    * are cancelled, state is persisted, the password and its expiry are cleared, the watch is
    * stopped, and all references are dropped. flowId and cachedMode are kept.
    */
   public final void reset() {
      StoreHolder table = FlowManager.getActiveTable();
      if (table != null
               && table.getStatusStore().isModified()
               && this.currentFlow instanceof ChallengeResponseFlow
               && this.currentFlow.getScreen().getState() == 6) {
         try {
            if (((ChallengeResponseFlow) this.currentFlow)
                     .requiresDtfs()) {
               this.savedState.clear();
               ActivationData token = StorageManager.getActiveToken();
               this.savedState.put("SERIAL_KEY", token.getSerialNumber());
               this.savedState.put(
                        "DTFS_KEY",
                        ((ChallengeResponseFlow) this.currentFlow)
                                 .getDtfLabels());
               // The index is stored as a string because restoreSavedState reads it back with
               // Integer.parseInt.
               this.savedState.put(
                        "ACTION_INDEX_KEY",
                        "" + ((ChallengeResponseFlow) this.currentFlow)
                                 .getIndex());
            }
         } catch (ApiException e) {
            // Shown on flowScreen before it is set to null further down.
            this.flowScreen.showEvent(
                     new ErrorEvent(e));
         }
      }

      BackgroundTask.cancelAll();
      this.persistState();
      PasswordHolder.clearPassword();
      PasswordHolder.cancelExpiry();
      this.stopTimeoutWatch();
      this.stopped = true;
      tdsPopupShown = false;
      this.selectedCredential = null;
      this.currentFlow = null;
      this.flowScreen = null;
   }

   // Rethrows a checked exception without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // Type erasure makes the cast unchecked, so the original throwable is rethrown unchanged.
      // The RuntimeException return type lets callers write throw sneakyThrow(...) so the compiler
      // treats that path as ending.
      throw (T) thrown;
   }
}
