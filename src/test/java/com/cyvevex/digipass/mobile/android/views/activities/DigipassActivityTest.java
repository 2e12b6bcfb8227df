package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.EXIMpass.R;
import com.cyvevex.digipass.mobile.android.core.DPMobileApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AbstractFlowManager;

@RunWith(RobolectricTestRunner.class)
public class DigipassActivityTest {

    @Test
    public void launcherIntentStartsTheAppOnItsSplashScreen() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertNotNull(launch);
        DigipassActivity activity = Robolectric.buildActivity(DigipassActivity.class, launch).create().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof DPMobileApplication);
        assertNotNull(AbstractFlowManager.getInstance());
        assertEquals(activity, DPMobileApplication.getCurrentActivity());
        ImageView splash = (ImageView) activity.findViewById(R.id.splash_screen_image);
        assertNotNull(splash.getDrawable());
        // Background from conf/app.properties (FFFFFF).
        assertEquals(Color.WHITE, ((ColorDrawable) activity.rootLayout.getBackground()).getColor());
    }
}
