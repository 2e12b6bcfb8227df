package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppDriver.NotRooted.class, instrumentedPackages = "unnamed.RootDetector")
public class StartTest {

    @Test
    public void firstStartShowsTheEulaThenAfterAcceptTheActivationScreen() {
        AppDriver app = AppDriver.launch();
        assertEquals(5, app.state());
        assertEquals("EULA", app.text(com.EXIMpass.R.id.header_title));
        assertTrue(app.text(com.EXIMpass.R.id.eula_text).startsWith("END USER LICENSE AGREEMENT"));

        app.press(17);
        assertEquals(21, app.state());
        assertEquals("Activation", app.text(com.EXIMpass.R.id.header_title));
        assertTrue(app.texts().contains("Offline activation"));
        assertTrue(app.texts().contains("Online activation"));
    }
}
