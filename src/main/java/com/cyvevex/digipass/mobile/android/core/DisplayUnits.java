/*
 * Converts dp to pixels with the app resources' density, rounded to the nearest pixel: 10 dp at
 * density 1.5 gives 15 px.
 */
package com.cyvevex.digipass.mobile.android.core;

/**
 * Converts density-independent pixels to pixels of this display.
 */
public final class DisplayUnits {
	private DisplayUnits() {
	}

	public static int dpToPx(int dp) {
		float density = DPMobileApplication.getAppContext().getResources().getDisplayMetrics().density;
		return Math.round(dp * density);
	}
}
