/*
 * Extends the SDK scanner activity only to change onPause. super.onPause runs first, so the
 * scanner's own pause handling completes before setResult and finish.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import com.cyvevex.digipass.sdk.utils.qrcodescanner.QRCodeScannerSDKActivity;

/**
 * The scanner as the app starts it. Like DigipassActivity, which returns to its splash screen when
 * paused, the scanner does not outlive a pause: unless it is already finishing with its own result,
 * it finishes with result 3, and DigipassActivity then returns to the splash screen.
 */
public class KillableQRCodeScannerSDKActivity extends QRCodeScannerSDKActivity {

	@Override
	protected void onPause() {
		super.onPause();
		if (!isFinishing()) {
			setResult(3);
			finish();
		}
	}
}
