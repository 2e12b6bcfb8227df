/*
 * Runs the activity's startup work on an AsyncTask worker thread: doInBackground loads the flow
 * for the activity and marks it ready, then onPostExecute, on the UI thread, finishes any teardown
 * that a pause left for later.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import android.os.AsyncTask;

import com.cyvevex.digipass.mobile.android.core.Logger;

import unnamed.ActivationUrlHandler;
import unnamed.AbstractFlowManager;

final class BackgroundTask extends AsyncTask<String, Void, Void> {

	private DigipassActivity activity;

	BackgroundTask(DigipassActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	protected final Void doInBackground(String... params) {
		try {
			DigipassActivity.setLoadScreenState(activity, 0);
			AbstractFlowManager.getInstance().setScreen(activity);
			// A null first argument means there is no activation URL, so the flow takes navigation
			// 18 instead; calling with no arguments at all throws, and the catch logs it.
			if (params[0] != null) {
				ActivationUrlHandler.handleUrl(params[0]);
			} else {
				AbstractFlowManager.getInstance().handleNavigation(18);
			}
		} catch (Exception e) {
			Logger.error(e);
		}
		// Kept outside the try so the activity is marked ready even when loading failed.
		DigipassActivity.setReady(activity, true);
		return null;
	}

	@Override
	protected final void onPostExecute(Void result) {
		// A pause during the load left its teardown to now.
		if (activity.pausedWhileLoading) {
			activity.pausedWhileLoading = false;
			activity.leaveFlow();
		}
	}
}
