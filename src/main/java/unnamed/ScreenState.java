/*
 * Serves as the base for screen-bound flow states: it holds the host screen and a values Hashtable
 * that subclasses use to pass data between their steps. resume, reload and checkGeolocation all
 * end in the subclass's display. reset clears the values and reattaches the screen to the flow
 * manager, and subclasses call it before retrying or leaving a flow.
 */
package unnamed;

import java.util.Hashtable;

public abstract class ScreenState
{
	private Hashtable values;
	protected ActivityHost screen;

	public ScreenState(ActivityHost screen)
	{
		values = new Hashtable<>();
		this.screen = screen;
	}

	public void resume()
	{
		display();
	}

	public void handleResult(int result)
	{
	}

	/**
	 * By default, cancel acts only when there is no active instance; in that case it resets and
	 * lets the flow manager resolve the next state, and otherwise nothing happens.
	 */
	public void handleCancel()
	{
		try
		{
			if (false)
			{
				throw (ApiException) null;
			}
			if (!ActivationUtils.hasActiveInstance())
			{
				reset();
				AbstractFlowManager.getInstance().resolveState();
			}
		}
		catch (ApiException ex)
		{
			screen.show(ActivationUtils.wrapError(ex, false));
		}
	}

	public final void reset()
	{
		values.clear();
		AbstractFlowManager.getInstance().attachScreen(screen);
	}

	public final void setScreen(ActivityHost screen)
	{
		this.screen = screen;
	}

	public final ActivityHost getScreen()
	{
		return screen;
	}

	/**
	 * Returns the live table, so a caller's put or clear changes this state's shared values
	 * directly.
	 */
	public final Hashtable getValues()
	{
		return values;
	}

	public abstract void dispatch(int action);

	public final void reload()
	{
		display();
	}

	protected abstract void display();

	/**
	 * Geolocation status 0 starts a wait task with its message; any other status shows the screen
	 * at once.
	 */
	public final void checkGeolocation()
	{
		if (AbstractGeolocationManager.getInstance().getStatus() == 0)
		{
			WaitTask task = new WaitTask(screen);
			String waitMessage = FlowManager.getActiveTable().getStatusStore().getMessage("GeolocationWaitMessage").getText();
			task.start(WaitTask.class.getName(), waitMessage, "GeolocationWaitMessage");
		}
		else
		{
			display();
		}
	}
}
