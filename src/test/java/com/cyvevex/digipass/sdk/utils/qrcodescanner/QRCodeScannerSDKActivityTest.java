/*
 * Runs the scanner activity through its lifecycle with Robolectric's ActivityController, feeds it
 * camera frames and focus callbacks through ShadowCamera with ScanDriver's help, and checks the
 * result code and the "output_result", "output_code_type" and "output_exception" extras it sets
 * before finishing. Each test first calls start() with an "extra_code_type" value and then
 * createSurface(), which starts the preview. Frames are decoded on a worker thread, so assertions
 * that depend on a decode first poll with ScanDriver.waitFor. The camera feature is switched on in
 * setUp, and one test switches it off to reach the error path.
 */
package com.cyvevex.digipass.sdk.utils.qrcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;

import com.cyvevex.digipass.mobile.android.views.activities.KillableQRCodeScannerSDKActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.datamatrix.DataMatrixWriter;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;

/**
 * The scanner as the app starts it, fed camera frames through Robolectric's camera. Decoding is
 * done by the stand-in for the native library.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.cyvevex.digipass.sdk.utils.qrcodescanner")
public class QRCodeScannerSDKActivityTest {

    /**
     * Set by start() and kept so that tests can later drive pause, stop and destroy on the same
     * activity.
     */
    private ActivityController<KillableQRCodeScannerSDKActivity> controller;
    private Activity activity;

    @Before
    public void setUp() {
        // The scanner checks for the camera feature, so it must be present before the activity is
        // built; missingCameraEndsWithScannerError turns it off again.
        ScanDriver.enableCamera(true);
    }

    @Test
    public void scansQrCodeFromCameraFrame() throws Exception {
        start(1);
        ShadowCamera camera = ScanDriver.createSurface(activity, Camera.Parameters.FOCUS_MODE_FIXED);
        // The test expects a display orientation of 90 degrees for the portrait 480x640 surface
        // that createSurface reports.
        assertEquals(90, camera.getDisplayOrientation());

        // A frame without a code hands the single buffer back to the camera.
        byte[] blank = new byte[ScanDriver.WIDTH * ScanDriver.HEIGHT * 3 / 2];
        // 640*480*3/2 = 460800 bytes, all 0xFF, gives a plain white frame with nothing to decode.
        Arrays.fill(blank, (byte) 0xFF);
        camera.invokePreviewCallback(blank);
        // The list records every addition, so a count of two means the buffer was queued once more
        // after the worker thread finished with the blank frame.
        ScanDriver.waitFor(() -> camera.getAddedCallbackBuffers().size() == 2);
        // A frame with no code must not end the scanner.
        assertFalse(activity.isFinishing());

        ScanDriver.showQrCode(activity, camera, "ACT-1234-5678");

        ShadowActivity shadow = shadowOf(activity);
        // The activity was started with code type 1, and the QR result is reported with
        // output_code_type 1.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals("ACT-1234-5678", shadow.getResultIntent().getStringExtra("output_result"));
        assertEquals(1, shadow.getResultIntent().getIntExtra("output_code_type", 0));
        // Tearing the activity down fully must also release the camera.
        controller.pause().stop().destroy();
        assertTrue(camera.isReleased());
    }

    @Test
    public void secondCodeTypeIsReadFromConvertedRgbFrame() throws Exception {
        // Started with code type 3; the test expects the Data Matrix code to be read and reported
        // with output_code_type 2.
        start(3);
        ShadowCamera camera = ScanDriver.createSurface(activity, Camera.Parameters.FOCUS_MODE_FIXED);

        camera.invokePreviewCallback(ScanDriver.frame(new DataMatrixWriter(), BarcodeFormat.DATA_MATRIX, "0123456789"));
        // No blank frame comes first here, so the test simply polls until the decode of this
        // single frame finishes the activity.
        ScanDriver.waitFor(activity::isFinishing);

        assertEquals("0123456789", shadowOf(activity).getResultIntent().getStringExtra("output_result"));
        assertEquals(2, shadowOf(activity).getResultIntent().getIntExtra("output_code_type", 0));
    }

    @Test
    public void autoFocusIsRearmedAfterEachCycle() {
        start(1);
        ShadowCamera camera = ScanDriver.createSurface(activity, Camera.Parameters.FOCUS_MODE_AUTO);
        // Because only FOCUS_MODE_AUTO is offered, starting the preview requests an autofocus
        // right away.
        assertTrue(camera.hasRequestedAutoFocus());

        // Completing the focus cycle clears ShadowCamera's request flag, which gives a clean state
        // for checking that focus is requested again.
        camera.invokeAutoFocusCallback(true, ScanDriver.preview(activity).camera);
        assertFalse(camera.hasRequestedAutoFocus());
        // Moving the main looper 2 seconds ahead runs the delayed re-request; without the idle the
        // flag would stay false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(camera.hasRequestedAutoFocus());
    }

    @Test
    public void backKeyCancels() {
        start(1);

        // The back key alone cancels; no surface or frame is needed.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void leavingTheScannerEndsItWithResult3() {
        start(1);
        // The camera reference is taken before pausing, because the test checks it after the
        // scanner has released it.
        Camera camera = ScanDriver.preview(activity).camera;

        // Pausing counts as leaving the scanner: it finishes with result code 3 and releases the
        // camera.
        controller.pause();

        assertTrue(activity.isFinishing());
        assertEquals(3, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void missingCameraEndsWithScannerError() {
        ScanDriver.enableCamera(false);

        // Only create() runs: the error result is already set in onCreate, so no start, resume or
        // surface is needed.
        activity = Robolectric.buildActivity(KillableQRCodeScannerSDKActivity.class).create().get();

        // Result code 2 goes with an "output_exception" extra rather than a scan result.
        assertEquals(2, shadowOf(activity).getResultCode());
        // DigipassActivity reads the extra as the scanner's base exception type.
        ScannerBaseException error = (ScannerBaseException) shadowOf(activity).getResultIntent().getSerializableExtra("output_exception");
        assertEquals("ErrorCode=-4502", error.getMessage());
    }

    /**
     * setup() runs the full start-up sequence through resume; the assertion catches a scanner that
     * finished at once, for example because it found no camera.
     */
    private void start(int codeType) {
        controller = Robolectric.buildActivity(KillableQRCodeScannerSDKActivity.class,
                new Intent().putExtra("extra_code_type", codeType)).setup();
        activity = controller.get();
        assertFalse("scanner failed to start", activity.isFinishing());
    }
}
