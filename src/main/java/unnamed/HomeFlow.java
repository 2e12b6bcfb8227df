/*
 * Drives the derivation code screens reached from home. continueFlow shows the result at once when
 * neither a password nor a derivation challenge is needed, computing the code with null inputs;
 * otherwise it shows the input screen. handleAction branches on the screen id. On screen 19,
 * action 0 goes home and any other action computes the code from inputs 2 and 11. On screen 24
 * every action goes home. An ApiException is shown as an error screen.
 */
package unnamed;

public final class HomeFlow extends InstanceSelectFlow {

  public HomeFlow(ActivityHost screen) {
    super(screen);
  }

  @Override
  protected final void continueFlow() throws ApiException {
    boolean canAccess = !ActivationUtils.isPasswordEntryRequired() && !ActivationUtils.isDerivationChallengeRequired();

    if (canAccess) {
      String encrypted = ActivationUtils.computeDerivationCode(null, null);
      screen.show(ActivationUtils.buildDerivationResultScreen(encrypted));
    } else {
      screen.show(ActivationUtils.buildDerivationInputScreen());
    }
  }

  @Override
  public final void handleResult(int result) {
  }

  @Override
  public final void handleAction(int action) {
    String encrypted;
    try {
      switch (screen.getScreenId()) {
        case 19:
          if (action == 0) {
            returnHome();
          } else {
            String newPwd = screen.getInput(2);
            String confirmPwd = screen.getInput(11);
            encrypted = ActivationUtils.computeDerivationCode(newPwd, confirmPwd);
            screen.show(ActivationUtils.buildDerivationResultScreen(encrypted));
          }
          break;
        case 24:
          returnHome();
          break;
        default:
          break;
      }
    } catch (ApiException exception) {
      screen.show(ActivationUtils.wrapError(exception, false));
    }
  }

  @Override
  protected final void onSkip() {
    returnHome();
  }

  private void returnHome() {
    reset();
    AbstractFlowManager.getInstance().showHome();
  }
}
