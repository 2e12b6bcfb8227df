/*
 * Base for flows that act on one stored account. display shows a selection popup when several
 * accounts exist in multi-account mode; otherwise it selects the first stored account, if any, and
 * calls continueFlow. dispatch handles screen 25, where 0 calls onSkip and 300 plus n selects
 * account n, and passes other screens to handleAction.
 */
package unnamed;

@SuppressWarnings("serial")
public abstract class InstanceSelectFlow extends ScreenState {
	public InstanceSelectFlow(ActivityHost parent) {
		super(parent);
	}

	@Override
	protected void display() {
		try {
			if (ActivationUtils.hasAccounts() && ActivationUtils.isMultiAccount() && ActivationUtils.getAccountCount() > 1)
				screen.show(ActivationUtils.buildSelectionPopup());
			else {
				if (ActivationUtils.hasAccounts())
					AbstractFlowManager.getInstance().setSelectedCredential((Account) StorageManager.getInstance().getState().getAccounts().get(0));
				continueFlow();
			}
		}
		catch (ApiException e) {
			// A camera-permission error is shown without resetting the state.
			if ("CameraPermissionRequired".equals(e.getErrorCode())) {
				screen.show(ActivationUtils.wrapError(e, true));
			}
			else {
				screen.show(ActivationUtils.wrapError(e, false));
				reset();
			}
		}
	}

	@Override
	public final void dispatch(int action) {
		try {
			if (screen.getCurrentScreen() == 25) {
				if (action == 0) {
					onSkip();
				}
				else {
					// For example, action 302 selects the third stored account.
					Account account = (Account) StorageManager.getInstance().getState().getAccounts().get(action - 300);
					AbstractFlowManager.getInstance().setSelectedCredential(account);
					continueFlow();
				}
			}
			else {
				handleAction(action);
			}
		}
		catch (ApiException e) {
			screen.show(ActivationUtils.wrapError(e, false));
		}
	}

	protected abstract void continueFlow() throws ApiException;

	protected abstract void onSkip();

	protected abstract void handleAction(int action);
}
