/*
 * Starts another autofocus cycle for the preview behind the given callback, but only while
 * scanning is not stopped, autofocus is supported and the camera is still open; failures go to the
 * preview's result callback.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

final class AutoFocusRetry implements Runnable {

    private AutoFocusCallback callback;

    AutoFocusRetry(AutoFocusCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            if (!callback.preview.stopped) {
                if (callback.preview.autoFocusSupported) {
                    if (callback.preview.camera != null) {
                        // Each cycle gets a new AutoFocusCallback bound to the same preview.
                        callback.preview.camera.autoFocus(new AutoFocusCallback(callback.preview));
                    }
                }
            }
        } catch (Exception e) {
            callback.preview.resultCallback.onScanError(e);
        }
    }

}
