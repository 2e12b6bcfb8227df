/*
 * Forwards each click on the view it is attached to as navigation 0 to the shared flow manager.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import android.view.View;

import unnamed.AbstractFlowManager;

final class SecondaryButtonClickListener implements View.OnClickListener {
	SecondaryButtonClickListener(DigipassActivity activity) {}

	@Override
	public final void onClick(View v) {
		AbstractFlowManager.getInstance().handleNavigation(0);
	}
}
