/*
 * Surface view that holds the camera during a scan. The constructor opens the camera and registers
 * the buffered frame callback and the surface callback. PreviewSurfaceCallback then sets size,
 * focus and buffers and starts the preview, and FrameDecoder reads the frames. The package-visible
 * fields are the state these classes share. stop() locks the preview, the same lock FrameDecoder
 * holds, so teardown never overlaps a decode.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public final class CameraPreview extends SurfaceView {

    Activity activity;
    Camera camera;
    /**
     * Bit mask read by FrameDecoder: 0x01 selects the QR decoder and 0x02 the RGB-based decoder,
     * which is tried first.
     */
    int codeType;
    boolean autoFocusSupported;
    byte[] previewBuffer;
    byte[] rgbBuffer;
    ResultCallback resultCallback;
    /**
     * Once true, decoding, result reporting and autofocus retries stop; stop() sets it, and so
     * does the first successful decode.
     */
    boolean stopped;
    private final SurfaceHolder.Callback surfaceCallback;
    private final Camera.PreviewCallback previewCallback;

    public CameraPreview(Activity activity) {
        super(activity.getApplicationContext());

        this.stopped = false;
        this.surfaceCallback = new PreviewSurfaceCallback(this);
        this.previewCallback = new PreviewFrameCallback(this);

        this.activity = activity;
        this.camera = Camera.open();
        this.camera.setPreviewCallbackWithBuffer(previewCallback);
        this.getHolder().addCallback(surfaceCallback);
        this.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public final synchronized void stop() {
        if (camera != null) {
            // Set before anything is released, so a decoder waiting for the lock sees stopped and
            // leaves the camera alone.
            stopped = true;
            if (autoFocusSupported) {
                camera.cancelAutoFocus();
            }
            camera.stopPreview();
            camera.setPreviewCallback(null);
            this.getHolder().removeCallback(surfaceCallback);
            camera.release();

            // With camera null, a second stop() does nothing.
            camera = null;
            previewBuffer = null;
            rgbBuffer = null;
        }
    }

    /**
     * Long side over short side, so orientation does not matter: 1280x720 and 720x1280 both give
     * about 1.778. A zero side gives Infinity, or NaN if both are zero, rather than throwing.
     */
    static float aspectRatio(int width, int height) {
        float minDim = Math.min(width, height);
        float maxDim = Math.max(width, height);
        return maxDim / minDim;
    }

    public final void setResultCallback(ResultCallback callback) {
        this.resultCallback = callback;
    }

    public final void setCodeType(int codeType) {
        this.codeType = codeType;
    }
}
