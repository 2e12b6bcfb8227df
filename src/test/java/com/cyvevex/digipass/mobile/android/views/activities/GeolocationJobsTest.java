/*
 * Starts the app under the fr qualifier with root detection shadowed and controls the device
 * location through ShadowLocationManager. The first test disables both providers before launch.
 * The others activate offline and feed a GPS position through fixInParis, which then polls the
 * app's geolocation singleton until its status leaves 0. The challenge test also waits on the
 * app's progress dialog and checks the score digit of the response.
 */
package com.cyvevex.digipass.mobile.android.views.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

import unnamed.AbstractGeolocationManager;

/**
 * The location check of the French profile (xml/fr.xml: Geolocation with one authorized zone),
 * on a device set to French: the start refuses while the device's location is off, and starts the
 * lookup, whose fix the test gives through the location manager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr", shadows = AppDriver.NotRooted.class, instrumentedPackages = "unnamed.RootDetector")
public class GeolocationJobsTest {
    private static ShadowLocationManager location() {
        // Shadow of the application's location manager, through which providers are switched and
        // positions fed.
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    @Test
    public void locationOffIsRefusedAtTheStart() {
        // Both providers are turned off before launch, so the start sees the device's location as
        // off.
        location().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        AppDriver app = AppDriver.launch();
        assertEquals("The location service is turned off. Please check your settings to turn it on.", app.error());
    }

    /** Offline activation on the French profile; ends on the actions. */
    private static AppDriver activated() {
        AppDriver app = AppDriver.launch().press(17).press(1000);
        app.type(9, "1234567").type(3, "12345678").type(2, "1234").type(14, "1234").press(17).press(17);
        assertEquals(1, app.state());
        return app;
    }

    /** A fix in Paris, inside the zone, for the lookup the start began (10 s); true once it ends. */
    private static boolean fixInParis() throws Exception {
        Location paris = new Location(LocationManager.GPS_PROVIDER);
        paris.setLatitude(48.86);
        paris.setLongitude(2.35);
        paris.setAccuracy(10f);
        // The position is timestamped with the current time, at 10 m accuracy.
        paris.setTime(System.currentTimeMillis());
        location().simulateLocation(paris);
        AbstractGeolocationManager lookup = AbstractGeolocationManager.getInstance();
        // Polls at most 100 times 50 ms, about 5 s, while the status stays 0, then reports whether
        // the lookup has a position.
        for (int i = 0; i < 100 && lookup.getStatus() == 0; i++) {
            Thread.sleep(50);
        }
        return lookup.isAvailable();
    }

    @Test
    public void aFixInsideTheZoneEndsTheLookupAndTheActionGivesItsCode() throws Exception {
        AppDriver app = activated();
        assertTrue(fixInParis());

        app.press(100).type(2, "1234").press(17);
        assertEquals(18, app.state());
        // Any six-digit text on the screen counts as the code.
        assertTrue(app.texts().stream().anyMatch(t -> t.matches("[0-9]{6}")));
    }

    @Test
    public void theChallengeActionWaitsForTheLookupAndRespondsWithTheScore() throws Exception {
        AppDriver app = activated();
        app.press(101);
        // Pressing 101 shows the wait dialog before any position has been given.
        assertTrue(app.activity.progressDialog.isShowing());
        assertEquals("Retrieving geolocation, please wait...", String.valueOf(shadowOf(app.activity.progressDialog).getMessage()));
        assertTrue(fixInParis());
        // The wait checks the lookup every 500 ms, then the action's screen opens.
        for (int i = 0; i < 40 && app.state() == 1; i++) {
            Thread.sleep(50);
            app.settle();
        }
        app.type(100, "12345678").type(2, "1234").press(17);
        assertEquals(18, app.state());
        String response = app.texts().stream().filter(t -> t.matches("[0-9]{6}")).findFirst().get();
        // The third digit carries the device score (0: not rooted) added to the sum of the others.
        int sum = 0;
        // For "128456", the other digits sum to 1+2+4+5+6 = 18, so the third digit must be 8.
        for (int i = 0; i < 6; i++) {
            sum += i == 2 ? 0 : response.charAt(i) - '0';
        }
        assertEquals(sum % 10, response.charAt(2) - '0');
    }
}
