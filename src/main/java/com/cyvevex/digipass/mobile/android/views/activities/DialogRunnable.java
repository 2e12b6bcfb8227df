/*
 * Runs on the UI thread, posted by DigipassActivity.showError. It either opens a progress dialog
 * or builds an alert dialog. It stores the dialog on the activity so that dismissProgress and
 * resetState can close it later, and it sets dialogShowing so that shakes are ignored while the
 * dialog is up.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;

import com.cyvevex.digipass.mobile.android.core.UiUtils;

import unnamed.ViewIdMapper;
import unnamed.ErrorEvent;

/**
 * Shows a progress or alert dialog for {@link DigipassActivity} on the UI thread.
 */
final class DialogRunnable implements Runnable {
	final DigipassActivity activity;
	final ErrorEvent dialogInfo;

	DialogRunnable(final DigipassActivity digipassActivity, final ErrorEvent dialogInfo) {
		this.activity = digipassActivity;
		this.dialogInfo = dialogInfo;
	}

	@Override
	public final void run() {
		try {
			UiUtils.prepareForDialog();

			if (dialogInfo.isProgress()) {
				// Indeterminate and not cancelable, so back cannot close it; only dismissProgress
				// or resetState does.
				activity.progressDialog = ProgressDialog.show(this.activity, null, dialogInfo.getMessage(), true, false);
				activity.dialogShowing = true;
			} else {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
				final StringBuffer dialogMessage = new StringBuffer().append(dialogInfo.getMessage());
				
				// The event is marked as shown before the dialog is displayed, even if building
				// the dialog then fails.
				dialogInfo.markShown();
				
				builder.setMessage(dialogMessage.toString());
				// The listener gets this runnable so that it can read the error's fatal flag and
				// reach the activity.
				builder.setOnCancelListener(new DialogCancelListener(this));
                activity.alertDialog = builder.show();
                
                // The message view is looked up only after show(), because the dialog's views
                // exist only once it is shown.
                ViewIdMapper.setErrorId(activity.alertDialog.findViewById(android.R.id.message), dialogInfo.getErrorId());
                activity.dialogShowing = true;
			}
		} catch (final Exception ex) {
			UiUtils.handleException(ex);
		}
	}
}
