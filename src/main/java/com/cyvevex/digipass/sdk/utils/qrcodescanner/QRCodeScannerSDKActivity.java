/*
 * Scanner activity that returns a decoded code to its caller. onCreate checks for a camera, a
 * declared CAMERA permission and the native library, then sets up an empty frame. onResume builds
 * a fresh CameraPreview with this activity as its result callback, and onPause stops and drops it,
 * so the camera is held only while the activity is in front. A scan ends in one of three ways:
 * onCodeScanned returns RESULT_OK with the code, the back key returns RESULT_CANCELED, and
 * onScanError returns result code 2 with a ScannerException extra.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class QRCodeScannerSDKActivity extends Activity implements ResultCallback {

	/**
	 * Set once when the class loads. A missing library is recorded here and reported from onCreate
	 * instead of breaking class loading.
	 */
	private static boolean nativeLoaded;
	private CameraPreview cameraView;
	private FrameLayout frame;
	private boolean vibrate;

	static {
		try {
			System.loadLibrary("QRCronto");
			nativeLoaded = true;

		} catch (UnsatisfiedLinkError e) {
			nativeLoaded = false;
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
				throw new ScannerException(-4502);
			}

			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
			boolean cameraPermissionFound = false;
			// Checks only the manifest declaration, not whether the permission is granted right
			// now; requestedPermissions is null when the manifest declares none.
			if (packageInfo.requestedPermissions != null) {
				for (String permission : packageInfo.requestedPermissions) {
					if (permission.equals(android.Manifest.permission.CAMERA)) {
						cameraPermissionFound = true;
						break;
					}
				}
			}
			if (!cameraPermissionFound) {
				throw new ScannerException(-4503);
			}

			if (!nativeLoaded) {
				throw new ScannerException(-4504);
			}

			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			frame = new FrameLayout(this);
			setContentView(frame);
		} catch (Throwable t) {
			onScanError(t);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			// Defaults are code type 1, the QR-only bit in FrameDecoder's mask, and vibration on.
			int codeType = getIntent().getIntExtra("extra_code_type", 1);
			vibrate = getIntent().getBooleanExtra("extra_vibrate", true);

			// A new preview on every resume, because onPause released the previous camera.
			cameraView = new CameraPreview(this);
			cameraView.setResultCallback(this);
			cameraView.setCodeType(codeType);
			// Clears any preview left from an earlier resume before adding the new one.
			frame.removeAllViews();
			frame.addView(cameraView);
		} catch (Throwable t) {
			onScanError(t);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		try {
			if (cameraView != null) {
				cameraView.stop();
				cameraView = null;
			}
		} catch (Throwable t) {
			onScanError(t);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			// Camera and focus keys are consumed, so the system does not act on them during a
			// scan.
			case KeyEvent.KEYCODE_CAMERA:
			case KeyEvent.KEYCODE_FOCUS:
				return true;
			case KeyEvent.KEYCODE_BACK:
				try {
					setResult(RESULT_CANCELED);
					finish();
					return true;
				} catch (Exception e) {
					onScanError(e);
				}
				return super.onKeyDown(keyCode, event);
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public final void onCodeScanned(String code, int codeType) {
		try {
			if (vibrate) {
				((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(100);
			}

			Intent intent = new Intent();
			intent.putExtra("output_result", code);
			intent.putExtra("output_code_type", codeType);
			setResult(RESULT_OK, intent);
			finish();
		} catch (Throwable t) {
			onScanError(t);
		}
	}

	@Override
	public final void onScanError(Throwable t) {
		// Keeps an existing ScannerException and wraps anything else with code -4500 and the
		// cause.
		ScannerException scannerException = t instanceof ScannerException ? (ScannerException) t : new ScannerException(-4500, t);
		Intent intent = new Intent();
		intent.putExtra("output_exception", scannerException);
		// Result code 2 differs from RESULT_OK (-1) and RESULT_CANCELED (0), so callers can tell
		// errors apart.
		setResult(2, intent);
		finish();
	}
}
