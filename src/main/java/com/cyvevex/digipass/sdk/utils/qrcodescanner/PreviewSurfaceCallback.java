/*
 * Sets up and starts the camera once the preview surface exists. surfaceCreated picks a preview
 * size close to the surface's aspect ratio and chooses a focus mode. It then locks the activity to
 * its current orientation, turns the display to match, allocates the NV21 frame buffer and the RGB
 * buffer used by FrameDecoder, queues the frame buffer and starts the preview, with a first
 * autofocus if supported. Failures go to the preview's result callback. The other two surface
 * events do nothing; CameraPreview.stop() handles teardown.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.content.pm.ActivityInfo;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.Collections;
import java.util.List;

final class PreviewSurfaceCallback implements SurfaceHolder.Callback {

    private CameraPreview preview;

    PreviewSurfaceCallback(CameraPreview preview) {
        this.preview = preview;
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        try {
            Rect surface = holder.getSurfaceFrame();
            float surfaceAspectRatio = CameraPreview.aspectRatio(surface.width(), surface.height());

            List<Camera.Size> sizes = preview.camera.getParameters().getSupportedPreviewSizes();
            Collections.sort(sizes, new SizeComparator());
            Camera.Size bestSize = null;
            // Fallback when no size passes the filters below: the last entry in SizeComparator's
            // order. An empty list throws here and is reported as a scan error.
            Camera.Size defaultSize = sizes.get(sizes.size() - 1);
            Camera.Size defaultVgaSize = null;

            // Both differences start at MAX_VALUE so the first eligible size always wins; with <=,
            // a later size in sorted order wins a tie.
            float aspectRatioDiff = Float.MAX_VALUE;
            float defaultVgaAspectRatioDiff = Float.MAX_VALUE;

            for (Camera.Size size : sizes) {
                int screenArea = size.width * size.height;
                float sizeAspectRatio = CameraPreview.aspectRatio(size.width, size.height);
                float diff = Math.abs(sizeAspectRatio - surfaceAspectRatio);

                // Candidates need at least 320x240 (76800) pixels and a width of at most 1536.
                if (screenArea >= 320 * 240 && size.width <= 1536) {
                    if (diff <= aspectRatioDiff) {
                        aspectRatioDiff = diff;
                        defaultSize = size;
                    }
                }

                // Same filter plus a width of at least 640, for the preferred candidate.
                if (screenArea >= 320 * 240 && size.width <= 1536 && size.width >= 640) {
                    if (diff <= defaultVgaAspectRatioDiff) {
                        defaultVgaAspectRatioDiff = diff;
                        defaultVgaSize = size;
                    }
                }
            }

            // Prefer a size at least 640 wide unless its aspect ratio fits clearly worse
            if (defaultVgaSize == null || aspectRatioDiff + 0.3f < defaultVgaAspectRatioDiff) {
                bestSize = defaultSize;
            } else {
                bestSize = defaultVgaSize;
            }

            final int width = bestSize.width;
            final int height = bestSize.height;

            Camera.Parameters parameters = preview.camera.getParameters();
            parameters.setPreviewSize(width, height);
            parameters.setPreviewFormat(ImageFormat.NV21);
            // Preference runs macro, auto, fixed, then whatever is listed first. Only macro and
            // auto turn on the autofocus cycles started below and in AutoFocusRetry, and only then
            // does stop() cancel autofocus.
            List<String> supportedFocusModes = preview.camera.getParameters().getSupportedFocusModes();
            String focusMode = null;
            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO)) {
                focusMode = Camera.Parameters.FOCUS_MODE_MACRO;
                preview.autoFocusSupported = true;
            } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
                preview.autoFocusSupported = true;
            } else if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_FIXED)) {
                focusMode = Camera.Parameters.FOCUS_MODE_FIXED;
                preview.autoFocusSupported = false;
            } else {
                focusMode = supportedFocusModes.get(0);
                preview.autoFocusSupported = false;
            }
            parameters.setFocusMode(focusMode);

            // Asking for the orientation that matches the current rotation keeps the screen from
            // rotating mid-scan. The display orientation turns the preview to match: rotation 0
            // gives 90 degrees, 90 gives 0, 180 gives 270, and 270 gives 180.
            int rotation = preview.activity.getWindowManager().getDefaultDisplay().getRotation();
            switch (rotation) {
                case Surface.ROTATION_0:
                    preview.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    preview.camera.setDisplayOrientation(90);
                    break;
                case Surface.ROTATION_90:
                    preview.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    preview.camera.setDisplayOrientation(0);
                    break;
                case Surface.ROTATION_180:
                    preview.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    preview.camera.setDisplayOrientation(270);
                    break;
                case Surface.ROTATION_270:
                    preview.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    preview.camera.setDisplayOrientation(180);
                    break;
                default:
                    break;
            }

            // Parameters are applied before the preview starts, and the holder becomes the display
            // surface.
            preview.camera.setParameters(parameters);
            preview.camera.setPreviewDisplay(holder);

            // NV21 uses 12 bits per pixel, so 640x480 needs 460800 bytes; the RGB copy at 3 bytes
            // per pixel needs 921600, matching FrameDecoder's yp*3 writes.
            preview.previewBuffer = new byte[(int) (width * height * 1.5f)];
            preview.rgbBuffer = new byte[(int) (width * height * 3f)];

            // Only this one buffer is queued, so the camera delivers the next frame only after
            // FrameDecoder requeues it.
            preview.camera.addCallbackBuffer(preview.previewBuffer);
            preview.camera.startPreview();

            // The first autofocus comes after startPreview; AutoFocusRetry starts later cycles.
            if (preview.autoFocusSupported) {
                if (preview.camera != null) {
                    preview.camera.autoFocus(new AutoFocusCallback(preview));
                }
            }

        } catch (Exception e) {
            // Relies on resultCallback being set already; QRCodeScannerSDKActivity sets it before
            // adding the view to its layout.
            preview.resultCallback.onScanError(e);
        }
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
    }

}
