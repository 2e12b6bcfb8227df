/*
 * Handles the cancel of an alert dialog built by DialogRunnable. A fatal error finishes the
 * activity, and its finish override also kills the process; any other error aborts the current
 * flow. In both cases the activity's dialogShowing flag is cleared.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import android.content.DialogInterface;

import com.cyvevex.digipass.mobile.android.core.UiUtils;

import unnamed.AbstractFlowManager;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
	private DialogRunnable owner;

	DialogCancelListener(final DialogRunnable dialogRunnable) {
		this.owner = dialogRunnable;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		try {
		    if (owner.dialogInfo.isFatal()) {
		    	owner.activity.finish();
		    } else {
    			AbstractFlowManager.getInstance().abortFlow();
		    }
			owner.activity.dialogShowing = false;
		} catch (final Exception ex) {
			UiUtils.handleException(ex);
		}
	}
}
