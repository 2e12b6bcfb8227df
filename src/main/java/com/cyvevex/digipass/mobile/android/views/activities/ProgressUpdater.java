/*
 * Self-rescheduling tick that copies the countdown timer's remaining value into the activity's
 * progress bar and, once at most one tick remains, hands off navigation 29 instead of posting
 * itself again.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import com.cyvevex.digipass.mobile.android.core.Logger;

import unnamed.AbstractFlowManager;
import unnamed.CountdownTimer;

final class ProgressUpdater implements Runnable {

	private DigipassActivity activity;

	ProgressUpdater(DigipassActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		try {
			activity.progressBar.setProgress((int) CountdownTimer.getInstance().getRemaining());
			// Reading back getProgress compares the value the bar stored. Example: with a delay of
			// 1000 and 1500 remaining it reposts, and the next tick reads 500 and navigates.
			if (activity.progressBar.getProgress() <= activity.progressTickDelay) {
				AbstractFlowManager.getInstance().handleNavigation(29);
			} else {
				activity.handler.postDelayed(this, activity.progressTickDelay);
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}
}
