/*
 * Answers the location checks of AbstractGeolocationManager on Android: whether location is
 * enabled, and whether a fix lies in one of the allowed boxes. initialize must run first, because
 * it creates the shared instance and holds the context that every LocationFinder call uses.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs location checks through LocationFinder with the context passed to initialize.
 */
public final class GeolocationManager extends AbstractGeolocationManager {
    private final Context context;

    private GeolocationManager(final Context context) {
        this.context = context;
    }

    /**
     * Initializes the shared instance.
     *
     * @param context the context used for location checks.
     */
    public static void initialize(final Context context) {
        // A second call replaces the shared instance with one built on the new context.
        instance = new GeolocationManager(context);
    }

    @Override
    protected final boolean isLocationEnabled() {
        boolean isEnabled = false;

        // Any exception from the check counts as location disabled.
        try {
            isEnabled = LocationFinder.isLocationEnabled(context);
        } catch (final Exception e) {
            isEnabled = false;
        }
        return isEnabled;
    }

    /**
     * Performs geolocation.
     *
     * @param geoFreshness Allowed freshness of the GPS fix.
     * @param geoAccuracy  Desired accuracy of the GPS fix.
     * @param rangeBoxes   Allowed boxes.
     * @return true if we are within the allowed boxes.
     * @throws LocationException when a problem occurs during geolocation.
     */
    @Override
    protected final boolean fetchLocation(int geoFreshness
            , int geoAccuracy, List rangeBoxes)
            throws LocationException {
        boolean res;
        // A LocationException from requestFix is not caught, so it reaches the caller unchanged.
        final GeoFix gpsFix = LocationFinder.requestFix(geoFreshness, context, geoAccuracy);

        // A larger accuracy value means a worse fix. Example: with geoAccuracy 50, a fix at 80
        // returns false without checking any box.
        if (gpsFix.getAccuracy() > geoAccuracy) {
            res = false;
        } else {
            // Each Bounds is converted to a RangeBox before the check, since isWithinAnyBox takes
            // RangeBoxes; a list item that is not a Bounds throws ClassCastException.
            final ArrayList boxes = new ArrayList();

            for (Iterator i = rangeBoxes.iterator(); i.hasNext(); ) {
                final Bounds current = (Bounds) i.next();

                // The Bounds are copied into RangeBox in south, west, north, east order.
                final RangeBox r = new RangeBox(
                        current.getSouth(),
                        current.getWest(),
                        current.getNorth(),
                        current.getEast()
                );
                boxes.add(r);
            }
            res = LocationFinder.isWithinAnyBox(gpsFix, boxes);
        }
        return res;
    }
}
