/*
 * Runs the rename step for the selected account. continueFlow shows the name input screen, and on
 * screen 26 handleAction reads the entered name and checks it against the other stored accounts
 * and one reserved literal. If the name passes, it is stored on the selected credential and
 * persisted through StorageManager before returning home. Any check that fails raises an
 * ApiException before setName runs, so the stored account stays unchanged and an error screen is
 * shown instead.
 */
package unnamed;

import java.util.List;

public final class InstanceNameState extends InstanceSelectFlow
{
	public InstanceNameState(ActivityHost screen)
	{
		super(screen);
	}

	@Override
	protected final void continueFlow()
	{
		screen.show(ActivationUtils.createNameInputScreen());
	}

	@Override
	public final void handleAction(int action)
	{
		try
		{
			switch (screen.getScreenId())
			{
				case 26:
					// Action 0 skips renaming but still exits to home.
					if (action != 0)
					{
						// Field 13 is trimmed, so a name made only of spaces counts as empty and
						// leading or trailing spaces are never stored.
						String name = screen.getField(13).trim();
						if (ActivationUtils.isEmpty(name))
						{
							throw new ApiException("InstanceNameEmpty", FlowManager.getActiveTable().getSettings().getRenameInstance().getError("InstanceNameEmpty").getText());
						}
						List accounts = StorageManager.getInstance().getState().getAccounts();
						// The account being renamed is skipped, so re-entering its current name
						// passes. If the selection is not in the list, indexOf gives -1 and every
						// account is compared.
						int selectedIndex = accounts.indexOf(AbstractFlowManager.getInstance().getSelectedCredential());
						int index = 0;
						while (index < accounts.size())
						{
							// compareTo returning 0 means an exact, case-sensitive match, so
							// "Work" and "work" are treated as different names.
							if (index != selectedIndex && ((Account) accounts.get(index)).getName().compareTo(name) == 0)
							{
								throw new ApiException("InstanceNameAlreadyUsed", FlowManager.getActiveTable().getSettings().getRenameInstance().getError("InstanceNameAlreadyUsed").getText());
							}
							index++;
						}
						// The reserved literal is refused only when the selected credential does
						// not carry the default name. An account that already has the default name
						// may keep or re-enter it.
						if (!AbstractFlowManager.getInstance().getSelectedCredential().isDefaultName() && "DIGIPASS+".compareTo(name) == 0)
						{
							throw new ApiException("InstanceNameAlreadyUsed", FlowManager.getActiveTable().getSettings().getRenameInstance().getError("InstanceNameAlreadyUsed").getText());
						}
						AbstractFlowManager.getInstance().getSelectedCredential().setName(name);
						StorageManager.getInstance().save();
					}
					exitToHome();
					break;
			}
		}
		catch (ApiException ex)
		{
			screen.show(ActivationUtils.wrapError(ex, false));
		}
	}

	@Override
	protected final void onSkip()
	{
		exitToHome();
	}

	private void exitToHome()
	{
		// reset clears the shared values and reattaches the screen before the home screen is
		// shown, so nothing typed here carries into the next flow.
		reset();
		AbstractFlowManager.getInstance().showHome();
	}
}
