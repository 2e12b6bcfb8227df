/*
 * Deletes the selected account after a confirmation popup. continueFlow, reached once
 * InstanceSelectFlow has chosen an account, shows the popup with OK reporting 17 and Cancel
 * reporting 0. On 17, handleResult removes and saves the account, then selects the first remaining
 * account and goes home, shows a message, or starts the default flow when none remain.
 */
package unnamed;

@SuppressWarnings("serial")
public final class DeleteInstanceFlow extends InstanceSelectFlow {
	public DeleteInstanceFlow(ActivityHost parent) {
		super(parent);
	}

	@Override
	protected final void continueFlow() {
		DeleteInstancePage page = FlowManager.getActiveTable().getSettings().getDeleteInstance();
		String message = ActivationUtils.replacePlaceholder(page.getMessage("ConfirmationMessage").getText(), "%_InstanceName_%", AbstractFlowManager.getInstance().getSelectedCredential().getName());
		PopupMessage popup = new PopupMessage("popup_deleteInstance", message);
		popup.addButton(page.getButton("OK").getText(), 17);
		popup.addButton(page.getButton("Cancel").getText(), 0);
		screen.show(popup);
	}

	/**
	 * Actions are unused; the popup's buttons report through handleResult.
	 */
	@Override
	public final void handleAction(int action) {
	}

	@Override
	public final void handleResult(int result) {
		try {
			if (result == 17) {
				Account instance = AbstractFlowManager.getInstance().getSelectedCredential();
				StorageManager.getInstance().getState().removeAccount(instance);
				// Selection is cleared before saving, so the removed account is no longer the
				// selected credential.
				AbstractFlowManager.getInstance().setSelectedCredential(null);
				StorageManager.getInstance().save();
				if (StorageManager.getInstance().getState().getAccounts().size() > 0) {
					// With single-instance settings and hasAccounts false, a message is shown
					// instead of the list.
					if (FlowManager.getActiveTable().getSettings().isSingleInstance() && !ActivationUtils.hasAccounts()) {
						reset();
						AbstractFlowManager.getInstance().showMessage();
					}
					else {
						Account next = (Account) StorageManager.getInstance().getState().getAccounts().get(0);
						AbstractFlowManager.getInstance().setSelectedCredential(next);
						returnToList();
					}
				}
				else {
					reset();
					AbstractFlowManager.getInstance().startDefaultFlow();
				}
			}
			else {
				reset();
				// Cancel resets, and goes home only when several multi-device accounts exist.
				if (ActivationUtils.isMultiDevice() && ActivationUtils.isMultiAccount() && ActivationUtils.getAccountCount() > 1)
					AbstractFlowManager.getInstance().showHome();
			}
		}
		catch (ApiException e) {
			screen.show(ActivationUtils.wrapError(e, false));
		}
	}

	@Override
	protected final void onSkip() {
		returnToList();
	}

	private void returnToList() {
		reset();
		AbstractFlowManager.getInstance().showHome();
	}
}
