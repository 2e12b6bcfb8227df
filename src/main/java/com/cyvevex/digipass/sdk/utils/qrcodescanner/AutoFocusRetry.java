package com.cyvevex.digipass.sdk.utils.qrcodescanner;

final class AutoFocusRetry implements Runnable {

    private AutoFocusCallback task;

    AutoFocusRetry(AutoFocusCallback task) {
        this.task = task;
    }

    @Override
    public final void run() {
        try {
            // Starts another autofocus cycle only while scanning continues, the focus mode
            // supports it and the camera is still held.
            if (!task.preview.stopped) {
                if (task.preview.autoFocusSupported) {
                    if (task.preview.camera != null) {
                        task.preview.camera.autoFocus(new AutoFocusCallback(task.preview));
                    }
                }
            }
        } catch (Exception e) {
            task.preview.resultCallback.onScanError(e);
        }
    }

}
