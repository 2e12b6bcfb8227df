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
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
    }

    @Test
    public void locationOffIsRefusedAtTheStart() {
        location().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        AppDriver app = AppDriver.launch();
        assertEquals("The location service is turned off. Please check your settings to turn it on.", app.error());
    }

    @Test
    public void aFixInsideTheZoneEndsTheLookupAndTheActionGivesItsCode() throws Exception {
        AppDriver app = AppDriver.launch().press(17).press(1000);
        app.type(9, "1234567").type(3, "12345678").type(2, "1234").type(14, "1234").press(17).press(17);
        assertEquals(1, app.state());

        // The lookup the start began waits for a fix within its 10 s.
        Location paris = new Location(LocationManager.GPS_PROVIDER);
        paris.setLatitude(48.86);
        paris.setLongitude(2.35);
        paris.setAccuracy(10f);
        paris.setTime(System.currentTimeMillis());
        location().simulateLocation(paris);
        AbstractGeolocationManager lookup = AbstractGeolocationManager.getInstance();
        for (int i = 0; i < 100 && lookup.getStatus() == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(lookup.isAvailable());

        app.press(100).type(2, "1234").press(17);
        assertEquals(18, app.state());
        assertTrue(app.texts().stream().anyMatch(t -> t.matches("[0-9]{6}")));
    }
}
