/*
 * Runs GeolocationTask on its own thread against the singleton AbstractGeolocationManager and
 * feeds GPS fixes through Robolectric's shadow location manager. The helper waits until the task
 * has registered a GPS request before simulating a fix, because a fix delivered earlier would
 * reach no listener. It then joins the thread and reads the status, availability and provider
 * state from the manager. Status 2 appears whenever a fix was delivered, and status 1 when none
 * arrived or the providers were off. setUp builds the same settings each time: enabled, a
 * two-second timeout, 100 m accuracy and one zone.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The geolocation zone check as the flow manager starts it: a GeolocationTask on its own thread
 * with the Geolocation settings, and a fix delivered through Robolectric's location manager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GeolocationManagerTest {

    private ShadowLocationManager locations;
    private RetrySettings settings;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        GeolocationManager.initialize(context);
        // The shadow controls which providers are enabled and which locations the task's
        // LocationManager delivers.
        locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        // As ActivationConfigParser reads <Geolocation timeout="2" accuracy="100"> with one
        // <AuthorizedZone north="50.9" west="4.3" south="50.8" east="4.5"/>.
        settings = new RetrySettings();
        settings.setEnabled(true);
        settings.setTimeoutSeconds(2);
        settings.setAccuracy(100);
        Bounds zone = new Bounds();
        zone.setNorth(50.9);
        zone.setWest(4.3);
        zone.setSouth(50.8);
        zone.setEast(4.5);
        settings.getAuthorizedZones().add(zone);
    }

    @Test
    public void fixInsideAnAuthorizedZoneIsAccepted() throws Exception {
        AbstractGeolocationManager manager = locate(50.85, 4.4, 20f);

        assertEquals(2, manager.getStatus());
        assertTrue(manager.isAvailable());
        assertTrue(manager.isLocationEnabled());
    }

    @Test
    public void fixOutsideOrTooCloseToTheEdgeIsRefused() throws Exception {
        // 50.8995 is inside the zone, but 100 m north of it lies outside.
        for (double latitude : new double[] {51.0, 50.8995}) {
            // 50.9 minus 50.8995 is 0.0005 degrees of latitude, about 55 m, which is less than the
            // 100 m accuracy, so the fix is refused even though its centre lies inside the zone.
            AbstractGeolocationManager manager = locate(latitude, 4.4, 100f);

            assertEquals(2, manager.getStatus());
            assertFalse(manager.isAvailable());
        }
    }

    @Test
    public void noFixBeforeTheTimeoutFailsTheLookup() throws Exception {
        // A one-second timeout keeps the wait short, and with no fix the task gives up well within
        // the five-second join.
        settings.setTimeoutSeconds(1);
        AbstractGeolocationManager manager = locate(Double.NaN, 0, 0);

        assertEquals(1, manager.getStatus());
        assertFalse(manager.isAvailable());
    }

    @Test
    public void disabledProvidersFailTheLookup() throws Exception {
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

        AbstractGeolocationManager manager = AbstractGeolocationManager.getInstance();
        Thread task = new Thread(new GeolocationTask(manager, settings));
        task.start();
        // The join bounds the wait. With both providers disabled, the task is expected to finish
        // without any fix.
        task.join(5000);

        assertEquals(1, manager.getStatus());
        assertFalse(manager.isLocationEnabled());
    }

    /** Runs the lookup and, unless latitude is NaN, delivers a fresh GPS fix once it listens. */
    private AbstractGeolocationManager locate(double latitude, double longitude, float accuracy) throws Exception {
        AbstractGeolocationManager manager = AbstractGeolocationManager.getInstance();
        Thread task = new Thread(new GeolocationTask(manager, settings));
        task.start();
        if (!Double.isNaN(latitude)) {
            // Polls every 10 ms for up to 500 rounds, about five seconds, until the task has
            // requested GPS updates.
            for (int i = 0; i < 500 && locations.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty(); i++) {
                Thread.sleep(10);
            }
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(latitude);
            fix.setLongitude(longitude);
            fix.setAccuracy(accuracy);
            fix.setTime(System.currentTimeMillis());
            locations.simulateLocation(fix);
        }
        task.join(5000);
        // Fails the test if the task is still running after the join, instead of reading the
        // manager in the middle of a lookup.
        assertFalse(task.isAlive());
        return manager;
    }
}
