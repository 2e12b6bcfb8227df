/*
 * Camera preview callback bound to one CameraPreview. For each frame it starts a fresh thread
 * running a FrameDecoder, which gets this callback, the camera and the frame bytes, so
 * onPreviewFrame returns at once.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.hardware.Camera;

/**
 * Hands each preview frame to a FrameDecoder on its own thread, so the UI thread never waits for a
 * decode. Only one buffer is queued, so at most one decode runs at a time.
 */
final class PreviewFrameCallback implements Camera.PreviewCallback {

    CameraPreview preview;

    PreviewFrameCallback(CameraPreview preview) {
        this.preview = preview;
    }

    @Override
    public final void onPreviewFrame(byte[] data, Camera camera) {
        new Thread(new FrameDecoder(this, camera, data)).start();
    }
}
