/*
 * Builds and shows the popup dialog for a PopupMessage, turning item labels into list rows and
 * mapping each row position to its item's value. Two parts share that map: the row adapter, which
 * tags each row with a command id, and DialogItemClickListener, which turns taps into flow
 * actions. The shown dialog is stored on the activity, and its dialogShowing flag stays set until
 * a row is chosen.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.cyvevex.digipass.mobile.android.core.Logger;

import java.util.Hashtable;

import unnamed.PopupItem;
import unnamed.PopupMessage;
import unnamed.ViewFactory;
import unnamed.ViewIdMapper;

final class ShowDialogTask implements Runnable {

	private PopupMessage model;
	/**
	 * Package-visible so DialogItemClickListener can reach the activity and clear its dialog flag.
	 */
	final DigipassActivity activity;

	ShowDialogTask(DigipassActivity activity, PopupMessage model) {
		this.activity = activity;
		this.model = model;
	}

	@Override
	@SuppressWarnings("deprecation")
	public final void run() {
		try {
			String message = "Creating alert dialog with populist model: " + model.getTitle();
			Logger.debug(message);
			AlertDialog.Builder builder = ViewFactory.createPopupDialog(activity, this.model);
			// Final so the anonymous adapter can read it. Example: items A (value 5) and B (value
			// 9) give {0→5, 1→9}.
			final Hashtable<Integer, Integer> indexMap = new Hashtable<Integer, Integer>();
			CharSequence[] items = new CharSequence[this.model.getItems().size()];
			for (int i = 0; i < items.length; i++) {
				PopupItem popupItem = (PopupItem) this.model.getItems().get(i);
				items[i] = popupItem.getLabel();
				indexMap.put(i, popupItem.getValue());
			}
			// Each row gets the command id of its item's value when the list makes the row.
			builder.setAdapter(new ArrayAdapter<CharSequence>(activity, android.R.layout.select_dialog_item, items) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View row = super.getView(position, convertView, parent);
					ViewIdMapper.setCommandId(row, indexMap.get(position));
					return row;
				}
			}, new DialogItemClickListener(this, indexMap));
			activity.alertDialog = builder.show();
			// The popup id is set on the dialog's list view only after show has built the dialog.
			ViewIdMapper.setPopupId(activity.alertDialog.getListView(), this.model.getPopupId());
			activity.dialogShowing = true;
		} catch (Exception e) {
			// A failure anywhere above is only logged, so this run does not set dialogShowing.
			Logger.error(e);
		}
	}
}
