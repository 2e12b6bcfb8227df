/*
 * Helpers that take a started scanner from its layout to a result under Robolectric. preview()
 * finds the CameraPreview view, and createSurface() runs its surface callbacks so the camera
 * starts previewing. frame() renders a barcode as an NV21 frame for
 * ShadowCamera.invokePreviewCallback, and waitFor() polls until the worker thread's decode has
 * shown an effect. WIDTH and HEIGHT are shared by the frames, the surface rectangle and the tests'
 * own blank frames, so changing them changes all of these together.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

/**
 * Drives a started scanner under Robolectric, for any test that scans (the test class needs
 * instrumentedPackages = "com.cyvevex.digipass.sdk.utils.qrcodescanner" so that the scanner's
 * System.loadLibrary is a no-op). Call enableCamera() before starting the scanner.
 */
public final class ScanDriver {

    /**
     * Landscape frame size in pixels; the surface that createSurface reports swaps the two values
     * to give portrait.
     */
    static final int WIDTH = 640;
    static final int HEIGHT = 480;

    private ScanDriver() {
    }

    public static void enableCamera(boolean present) {
        // Sets FEATURE_CAMERA on Robolectric's package manager, which is where the scanner's
        // camera check reads it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, present);
    }

    /** Scans a QR code holding text; on return the scanner has finished with its result. */
    public static void scanQrCode(Activity scanner, String text) throws Exception {
        // "fixed" is the value of Camera.Parameters.FOCUS_MODE_FIXED, so no autofocus cycle
        // interferes with the scan.
        showQrCode(scanner, createSurface(scanner, "fixed"), text);
    }

    /** Delivers a frame showing the QR code to the started preview and waits for the scanner to finish. */
    static void showQrCode(Activity scanner, ShadowCamera camera, String text) throws Exception {
        // The frame is delivered on the calling thread, but decoding happens elsewhere, hence the
        // wait that follows.
        camera.invokePreviewCallback(frame(new QRCodeWriter(), BarcodeFormat.QR_CODE, text));
        waitFor(scanner::isFinishing);
    }

    static CameraPreview preview(Activity scanner) {
        // Relies on the layout: the content view's first child is a ViewGroup whose first child is
        // the CameraPreview, and any other shape fails with a ClassCastException.
        ViewGroup frame = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
        return (CameraPreview) frame.getChildAt(0);
    }

    /**
     * Robolectric never creates the preview surface: offers the focus mode, then runs the
     * scanner's surface callback with a portrait 480x640 surface, which starts the preview.
     */
    static ShadowCamera createSurface(Activity scanner, String focusMode) {
        CameraPreview preview = preview(scanner);
        // Offering just one focus mode leaves the scanner no other choice when it configures the
        // camera.
        shadowOf(preview.camera.getParameters()).setSupportedFocusModes(focusMode);
        // The proxy answers getSurfaceFrame with Rect(0, 0, 480, 640), which is 480 wide and 640
        // tall. Every other method returns null, so a callback that called a holder method with a
        // primitive return type would get a NullPointerException from the proxy.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(ScanDriver.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class},
                (proxy, method, args) -> method.getName().equals("getSurfaceFrame") ? new Rect(0, 0, HEIGHT, WIDTH) : null);
        // The scanner's callbacks are registered on Robolectric's fake holder but are called here
        // with the proxy, because the fake holder never creates a surface by itself.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        ShadowCamera camera = shadowOf(preview.camera);
        // Fails here if the surface callback did not start the preview, before any frame is sent.
        assertTrue(camera.isPreviewing());
        return camera;
    }

    /** An NV21 camera frame showing the code: black and white luma, neutral chroma. */
    static byte[] frame(Writer writer, BarcodeFormat format, String text) throws Exception {
        // The writers return a matrix of at least the requested 320x240, so the code is drawn at
        // about half the frame in each direction.
        BitMatrix matrix = writer.encode(text, format, WIDTH / 2, HEIGHT / 2);
        // NV21 layout: 307200 luma bytes, one per pixel, then 153600 interleaved chroma bytes.
        byte[] nv21 = new byte[WIDTH * HEIGHT * 3 / 2];
        // 128 is neutral chroma; the luma part is overwritten by the loop, so only the chroma
        // keeps this value.
        Arrays.fill(nv21, (byte) 128);
        // Centres the code; a 320x240 matrix, for example, gives left = 160 and top = 120.
        int left = (WIDTH - matrix.getWidth()) / 2;
        int top = (HEIGHT - matrix.getHeight()) / 2;
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int mx = x - left;
                int my = y - top;
                // Pixels outside the matrix count as white, which gives the code a quiet zone.
                boolean black = mx >= 0 && my >= 0 && mx < matrix.getWidth() && my < matrix.getHeight() && matrix.get(mx, my);
                // Only indices below WIDTH*HEIGHT are written, so the luma plane alone carries the
                // code.
                nv21[y * WIDTH + x] = black ? 0 : (byte) 255;
            }
        }
        return nv21;
    }

    /** Frames are decoded on a worker thread: waits up to 5 s for the condition. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 polls of 10 ms, about 5 seconds; the loop stops early as soon as the
        // condition holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        // Checks the condition once more, so a timeout fails the test instead of passing silently.
        assertTrue(condition.getAsBoolean());
    }
}
