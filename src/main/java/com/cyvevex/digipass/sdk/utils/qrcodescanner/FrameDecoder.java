/*
 * Decodes one preview frame. Under the preview lock it checks stopped, reads the preview size and
 * tries the decoders chosen by the codeType mask. For 0x02 it converts the NV21 frame into
 * rgbBuffer and calls the RGB decoder; for 0x01, if there is still no result, it calls the QR
 * decoder on the raw frame. A second locked block reports the first result or requeues the single
 * frame buffer. The lock is released between the two blocks, so stopped is checked again.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import android.hardware.Camera;

final class FrameDecoder implements Runnable {

    private PreviewFrameCallback frameCallback;
    private Camera camera;
    private byte[] frameData;

    FrameDecoder(PreviewFrameCallback previewFrameCallback, Camera camera, byte[] frameData) {
        this.frameCallback = previewFrameCallback;
        this.camera = camera;
        this.frameData = frameData;
    }

    @Override
    public final void run() {
        try {
            // Stays -1 when no decoder succeeds; otherwise it becomes 2 or 1, naming the decoder
            // that found the code.
            int codeType = -1;
            String result = null;
            synchronized (frameCallback.preview) {
                if (!frameCallback.preview.stopped) {
                    // PreviewSurfaceCallback set this size along with the NV21 format, so the
                    // frame holds width*height luma bytes followed by interleaved chroma.
                    Camera.Size size = camera.getParameters().getPreviewSize();
                    int imageWidth = size.width;
                    int imageHeight = size.height;

                    if (((frameCallback.preview.codeType & 0x02) == 0x02)) {
                        // Convert the YUV preview frame to 3 bytes per pixel for the Cronto decoder
                        int offset = imageWidth * imageHeight;

                        int u = 0;
                        int v = 0;
                        for (int j = 0; j < imageHeight; j++) {
                            // Each chroma row serves two luma rows, hence j>>1. At width 640, row
                            // 3 reads chroma row 1 at 307200+640.
                            int uvp = offset + (j >> 1) * imageWidth;
                            // yp is the running pixel index and moves forward once per column.
                            int yp = j * imageWidth;

                            for (int i = 0; i < imageWidth; i++) {
                                // Java bytes are signed, so negative values are moved back into
                                // 0..255: byte -1 becomes 255.
                                int luma = frameData[yp] < 0 ? 256 + frameData[yp] : frameData[yp];

                                // One chroma pair covers two neighbouring pixels, so it is read on
                                // even columns and reused on the odd one.
                                if (!((i & 1) == 1)) {
                                    int uv = ((i >> 1) << 1) + uvp;
                                    u = frameData[uv];
                                    // Turns the unsigned byte into an offset around 128: byte -128
                                    // (unsigned 128) becomes 0, and byte 0 becomes -128.
                                    u = u < 0 ? u + 128 : u - 128;
                                    v = frameData[uv + 1];
                                    v = v < 0 ? v + 128 : v - 128;
                                }

                                // Shift sums approximate the multiplications without floating
                                // point. blue gives about 1.406*v, green gives -0.156*u - 0.281*v, and
                                // red gives about 1.766*u.
                                int blue = luma + v + (v >> 2) + (v >> 3) + (v >> 5);
                                int green = luma - (u >> 2) + (u >> 4) + (u >> 5) - (v >> 1) + (v >> 3) + (v >> 4) + (v >> 5);
                                int red = luma + u + (u >> 1) + (u >> 2) + (u >> 6);

                                // Each channel is clamped to 0..255 before it is narrowed to a
                                // byte.
                                red = red < 0 ? 0 : (red > 255 ? 255 : red);
                                green = green < 0 ? 0 : (green > 255 ? 255 : green);
                                blue = blue < 0 ? 0 : (blue > 255 ? 255 : blue);

                                // Three bytes per pixel at yp*3, in red, green, blue order.
                                frameCallback.preview.rgbBuffer[yp * 3 + 0] = (byte) red;
                                frameCallback.preview.rgbBuffer[yp * 3 + 1] = (byte) green;
                                frameCallback.preview.rgbBuffer[yp * 3 + 2] = (byte) blue;

                                yp++;
                            }
                        }
                        // rgbBuffer is reused for every frame, and stop() nulls it only under the
                        // same lock, so it cannot vanish during conversion or decode.
                        result = QRCodeScannerSDKJNIWrapper.DecodeCrontoImage(frameCallback.preview.rgbBuffer, imageWidth, imageHeight);
                        if (result != null) {
                            codeType = 2;
                        }
                    }

                    // The QR decoder takes the raw NV21 bytes, not the converted buffer; a mask of
                    // 0x03 tries both decoders.
                    if (result == null && (frameCallback.preview.codeType & 0x01) == 0x01) {
                        result = QRCodeScannerSDKJNIWrapper.DecodeQRImage(frameData, imageWidth, imageHeight);
                        if (result != null) {
                            codeType = 1;
                        }
                    }
                }
            }

            // The first frame with a result sets stopped, so later frames do not report again.
            // Otherwise the single buffer is requeued to receive the next frame. Under the preview
            // lock, so stop() cannot release the camera in between.
            synchronized (frameCallback.preview) {
                if (!frameCallback.preview.stopped) {
                    if (result != null) {
                        frameCallback.preview.stopped = true;
                        frameCallback.preview.resultCallback.onCodeScanned(result, codeType);
                    } else {
                        camera.addCallbackBuffer(frameCallback.preview.previewBuffer);
                    }
                }
            }

        } catch (Exception e) {
            // Any failure during size lookup, conversion, decoding or reporting goes to the result
            // callback.
            frameCallback.preview.resultCallback.onScanError(e);
        }
    }

}
