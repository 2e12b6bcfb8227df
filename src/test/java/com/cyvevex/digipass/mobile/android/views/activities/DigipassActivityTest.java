/*
 * Creates DigipassActivity from the intent the package manager gives for the app's launcher and
 * checks the process-wide state that creation sets up. It then drives the activity's dialogs
 * directly: a blocking event brings up the progress dialog, and a fatal error brings up an alert
 * whose cancellation finishes the activity. Each step idles the main looper before looking at a
 * dialog, so work the activity posted there has run.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.EXIMpass.R;
import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AbstractFlowManager;
import unnamed.ApiException;
import unnamed.ErrorEvent;

@RunWith(RobolectricTestRunner.class)
public class DigipassActivityTest {

    private static DigipassActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(launch);
        // Only create() runs, so the tests see the activity before it is started or resumed; the
        // assertion fails when the package declares no launcher entry.
        return Robolectric.buildActivity(DigipassActivity.class, launch).create().get();
    }

    @Test
    public void launcherIntentStartsTheAppOnItsSplashScreen() {
        DigipassActivity activity = launch();

        assertTrue(RuntimeEnvironment.getApplication() instanceof DPMobileApplication);
        assertNotNull(AbstractFlowManager.getInstance());
        // Creation registers the activity as the application's current one.
        assertEquals(activity, DPMobileApplication.getCurrentActivity());
        ImageView splash = (ImageView) activity.findViewById(R.id.splash_screen_image);
        assertNotNull(splash.getDrawable());
        // Background from conf/app.properties (FFFFFF).
        assertEquals(Color.WHITE, ((ColorDrawable) activity.rootLayout.getBackground()).getColor());
    }

    @Test
    public void waitMessageStaysUntilTheWorkEndsAndCancellingAFatalErrorEndsTheApp() {
        DigipassActivity activity = launch();

        ErrorEvent wait = new ErrorEvent("Please wait", "GetActivationDataWaitMessage");
        wait.setBlocking(true);
        activity.postEvent(wait);
        // Idling runs whatever the post queued on the main looper, so the dialog is up before it
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        ProgressDialog progress = activity.progressDialog;
        assertTrue(progress.isShowing());
        activity.dismissProgress();
        assertFalse(progress.isShowing());
        // dismissProgress also clears the activity's dialogShowing flag as well as hiding the
        // dialog.
        assertFalse(activity.dialogShowing);

        ErrorEvent error = new ErrorEvent(new ApiException("RootDetection", "Device is rooted"));
        error.setFatal(true);
        activity.show(error);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog alert = activity.alertDialog;
        // The message is looked up under the view id named after the exception's first argument.
        TextView message = (TextView) alert.findViewById(R.id.error_RootDetection);
        assertEquals("Device is rooted", message.getText().toString());
        alert.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the alert of a fatal error, rather than choosing a command, finishes the
        // activity.
        assertTrue(activity.isFinishing());
    }
}
