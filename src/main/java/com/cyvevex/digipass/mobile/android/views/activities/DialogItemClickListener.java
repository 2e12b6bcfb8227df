/*
 * Turns a tap on a popup list row into a flow action by mapping the row position through
 * ShowDialogTask's index map, then clears the activity's dialog flag.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import android.content.DialogInterface;

import java.util.Hashtable;

import unnamed.AbstractFlowManager;

final class DialogItemClickListener implements DialogInterface.OnClickListener {

	private ShowDialogTask task;
	private Hashtable<Integer, Integer> indexMap;

	DialogItemClickListener(ShowDialogTask task, Hashtable<Integer, Integer> indexMap) {
		this.task = task;
		this.indexMap = indexMap;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Example: with the map {0→5, 1→9}, tapping the second row calls handleAction(9).
		AbstractFlowManager.getInstance().handleAction(indexMap.get(which));
		task.activity.dialogShowing = false;
	}
}
