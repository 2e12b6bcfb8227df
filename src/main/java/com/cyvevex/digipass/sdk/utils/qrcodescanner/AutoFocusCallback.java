/*
 * Camera autofocus callback bound to one CameraPreview. The retry is posted with the preview
 * view's postDelayed, so it runs on the UI thread two seconds after a cycle ends. The retry
 * receives this callback, so it can reach the preview through the package-level field.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.hardware.Camera;

/**
 * After each autofocus cycle, whatever its outcome, schedules the next one through AutoFocusRetry.
 */
final class AutoFocusCallback implements Camera.AutoFocusCallback {

    private static final long AUTO_FOCUS_INTERVAL_MS = 2000L;

    CameraPreview preview;

    AutoFocusCallback(CameraPreview preview) {
        this.preview = preview;
    }

    @Override
    public final void onAutoFocus(boolean success, Camera camera) {
        preview.postDelayed(new AutoFocusRetry(this), AUTO_FOCUS_INTERVAL_MS);
    }
}
