package unnamed;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

/**
 * LocationFinder class.
 */
public final class LocationFinder {

    /**
     * LocationFinder method.
     */
    private LocationFinder() {
        // waiting starts true so the wait loop in requestFix keeps blocking until TimeoutTask
        // clears it or an accurate fix breaks out. Instances are made only by requestFix.
        lock = new Object();
        waiting = true;
    }

    /**
     * Check if location services is available and enabled.
     * 
     * @param ctx Application context (required)
     * @return true if location services is enabled, false otherwise
     * @throws LocationException if ctx is null
     */
    public static boolean isLocationEnabled(final Context ctx) throws LocationException {
        try {
            if (ctx == null) {
                throw new LocationException(-4718);
            }
            // If getSystemService returns null, the resulting NullPointerException is reported as
            // -4700.
            final LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            final boolean isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            final boolean isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // One enabled provider is enough; the providers' permissions are not checked here.
            return isNetworkProviderEnabled || isGpsProviderEnabled;
        } catch (final LocationException le) {
            // Rethrown so -4718 is not rewrapped as -4700.
            throw le;
        } catch (final Exception e) {
            throw new LocationException(-4700, e);
        }
    }

    /**
     * Request location fix from device.
     * 
     * @param timeoutSeconds Maximum time in seconds to wait for a valid location (must be positive) 
     * @param ctx Application context (required)
     * @param targetAccuracy Maximum location accuracy in meters to accept (must not be negative)
     * @return GeoFix The first accurate location, or else the last recent one received before the timeout
     * @throws LocationException if timeoutSeconds is not positive or targetAccuracy is negative
     * @throws LocationException if ctx is null
     * @throws LocationException if all location providers are disabled
     * @throws LocationException if there is no adequate permission
     * @throws LocationException if cannot retrieve any location
     */
    public static GeoFix requestFix(final int timeoutSeconds, final Context ctx, final double targetAccuracy) 
            throws LocationException {
        // All arguments are validated before any timer, thread or listener is created, so these
        // early exits need no cleanup.
        if (timeoutSeconds <= 0) {
            throw new LocationException(-4701);
        }
        if (ctx == null) {
            throw new LocationException(-4718);
        }
        // Zero is allowed; then only fixes reporting an accuracy of 0 end the wait early, and the
        // others are kept only as a fallback.
        if (targetAccuracy < 0) {
            throw new LocationException(-4702);
        }
        // Each call has its own lock and flag, so concurrent calls never wake each other.
        final LocationFinder locationFinder = new LocationFinder();
        TimerTask timeoutTask = null;  
        Timer timeoutTimer = null;
        SingleLocationListener locationListener = null; 
        try {
            // check at least one location provider is active
            final LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            final boolean isNetworkProviderEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            final boolean isGpsProviderEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!isNetworkProviderEnabled && !isGpsProviderEnabled) {
                throw new LocationException(-4703);
            }
            // create the location listener
            locationListener = new SingleLocationListener(Objects.requireNonNull(locationFinder));
            // create a timeout timer
            timeoutTimer = new Timer();
            // When the task fires, it clears waiting, which ends the loop below even if no fix was
            // accepted.
            timeoutTask = new TimeoutTask(locationFinder);
            // The delay is in milliseconds, for example 30 s gives 30000 ms.
            timeoutTimer.schedule(timeoutTask, timeoutSeconds * 1000);
            // request updates from a separate looper thread
            final LocationRequestThread requestThread = new LocationRequestThread(locationFinder, ctx, locationListener);
            // Updates are registered on a separate thread with its own Looper, because this thread
            // blocks in wait() below and could not run callbacks.
            new Thread(requestThread).start();
            // block until time is out or a valid location is found
            Location lastLocation = null;
            // Both the listener and the timeout notify under this same lock, and wait() releases
            // it while blocked.
            synchronized (locationFinder.lock) {
                while (locationFinder.waiting) {
                    // Every wakeup re-checks waiting through the while loop, so a timeout ends the
                    // loop even when the wakeup carried no new fix.
                    locationFinder.lock.wait();
                    // Only the most recent fix is seen; fixes delivered between two wakeups
                    // overwrite one another.
                    final Location location = locationListener.getLocation();
                    if (location == null) {
                        continue;
                    }
                    // The maximum age is the timeout, but never less than 60 s, for example 30
                    // gives 60 s and 120 gives 120 s.
                    int maxAge = Math.max(timeoutSeconds, 60);
                    // getTime is wall-clock milliseconds, so it is compared against
                    // currentTimeMillis minus the age in ms.
                    if (location.getTime() < System.currentTimeMillis() - (maxAge * 1000)) { // ms
                        // older than one minute or the timeout
                        continue;
                    }
                    // A larger accuracy value means a less precise fix.
                    if (location.getAccuracy() > targetAccuracy) {
                        // keep the recent but inaccurate fix in case the timeout comes first
                        lastLocation = location;
                        continue;
                    }
                    lastLocation = location;
                    // Breaks with waiting still true; the timer is cancelled in the finally block,
                    // so TimeoutTask no longer matters.
                    break;
                }
            }
            // if still no location was retrieved then raise an exception
            if (lastLocation == null) {
                // Reached when the timeout fired before any fix that was recent enough arrived.
                throw new LocationException(-4704);
            }
            return new GeoFix(lastLocation.getLatitude(), lastLocation.getLongitude(), 
                lastLocation.getAccuracy(), lastLocation.getTime() / 1000
            );
        } catch (final LocationException le) {
            // Keeps the specific -47xx codes from being rewrapped as -4700.
            throw le;
        } catch (final SecurityException e) {
            // Only exceptions thrown on this thread reach here; LocationRequestThread swallows its
            // own registration errors.
            throw new LocationException(-4717);
        } catch (final Exception e) {
            // Also catches InterruptedException from wait(), which becomes -4700.
            throw new LocationException(-4700, e);
        } finally {
            // clean up
            if (locationFinder.looper != null) {
                locationFinder.looper.quit();
            }
            if (timeoutTimer != null) {
                // cancel stops the timer thread, and purge drops the cancelled task from its
                // queue.
                timeoutTimer.cancel();
                timeoutTimer.purge();
            }
            if (locationListener != null) {
                final LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
                // One call unregisters the listener from both providers it was registered with.
                locationManager.removeUpdates(locationListener);
            }
        }
    }

    /**
     * Check if the specified location is any of the given location boxes.
     * 
     * @param currLocation The geographic fix to check (required)
     * @param targetBoxes List of bounding boxes to check (required)
     * @return true if location is within any location box, false otherwise
     * @throws LocationException if any required parameter is null or invalid
     * @throws LocationException if location coordinates are invalid
     * @throws LocationException if locationBoxes is empty or contains invalid coordinates
     * @throws LocationException if locationBoxes contains null entries
     */
    public static boolean isWithinAnyBox(final GeoFix currLocation, final List targetBoxes) 
            throws LocationException {
        try {
            // check input
            if (currLocation == null) {
                throw new LocationException(-4705);
            }
            if (!isValidLatitude(currLocation.getLatitude())) {
                throw new LocationException(-4706);
            }
            if (!isValidLongitude(currLocation.getLongitude())) {
                throw new LocationException(-4707);
            }   
            if (targetBoxes == null) {
                throw new LocationException(-4708);
            }        
            // An empty list is an error rather than a false result.
            if (targetBoxes.isEmpty()) {
                throw new LocationException(-4709);
            }
            // ensure that location boxes are well defined
            final Iterator boxIterator = targetBoxes.iterator();
            while (boxIterator.hasNext()) {
                // A non-RangeBox element throws ClassCastException, which is reported as -4700.
                final RangeBox targetBox = (RangeBox) boxIterator.next();
                if (targetBox == null) {
                    throw new LocationException(-4710);
                }
                if (!isValidLatitude(targetBox.getMinLatitude())) {
                    throw new LocationException(-4711);
                }
                if (!isValidLongitude(targetBox.getMinLongitude())) {
                    throw new LocationException(-4714);
                }
                if (!isValidLatitude(targetBox.getMaxLatitude())) {
                    throw new LocationException(-4712);
                }
                if (!isValidLongitude(targetBox.getMaxLongitude())) {
                    throw new LocationException(-4715);
                }
                // The minimum must be strictly below the maximum, so zero-height boxes and boxes
                // crossing the ±180 meridian are rejected.
                if (targetBox.getMinLatitude() >= targetBox.getMaxLatitude()) {
                    throw new LocationException(-4713);
                }
                if (targetBox.getMinLongitude() >= targetBox.getMaxLongitude()) {
                    throw new LocationException(-4716);
                }
            }
            // and also take into account the margin as possible move in any direction
            final Iterator boxIterator2 = targetBoxes.iterator();
            while (boxIterator2.hasNext()) {
                final RangeBox targetBox = (RangeBox) boxIterator2.next();
                // The fix padded by its accuracy in all four directions must lie wholly inside the
                // box; with accuracy 0 this is a plain containment test.
                final boolean withinWhiteBox = (offsetLatitude(currLocation, -currLocation.getAccuracy()).getLatitude() >= targetBox.getMinLatitude()
                        && offsetLatitude(currLocation, currLocation.getAccuracy()).getLatitude() <= targetBox.getMaxLatitude()
                        && offsetLongitude(currLocation, -currLocation.getAccuracy()).getLongitude() >= targetBox.getMinLongitude()
                        && offsetLongitude(currLocation, currLocation.getAccuracy()).getLongitude() <= targetBox.getMaxLongitude());
                // The first matching box wins; the remaining boxes are not tested.
                if (withinWhiteBox) {
                    return true;
                }
            }
            return false;
        } catch (final LocationException le) {
            throw le;
        } catch (final Exception e) {
            throw new LocationException(-4700, e);
        }
    }

    /**
     * Offset latitude with GPS accuracy.
     *
     * @param currLocation The current location.
     * @param offset The offset in meters.
     *
     * @return The shifted fix.
     */
    private static GeoFix offsetLatitude(final GeoFix currLocation, final double offset) {
        final double aCoef = 111132.954;
        final double bCoef = 559.822;
        final double cCoef = 1.175;
        // The coefficient depends only on the latitude of the fix.
        final double latCoef = (aCoef - (bCoef * Math.cos(2 * Math.toRadians(currLocation.getLatitude())))) 
            + (cCoef * Math.cos(4 * Math.toRadians(currLocation.getLatitude())));
        final double realLatCoef;
        // The absolute value makes the sign of offset alone decide the direction of the shift.
        if (latCoef < 0) {
            realLatCoef = -latCoef;
        } else {
            realLatCoef = latCoef;
        }
        final double latOffset = currLocation.getLatitude() + (offset / realLatCoef);
        // Accuracy and time are zeroed in the result; callers use only the shifted coordinate.
        return new GeoFix(latOffset, currLocation.getLongitude(), 0, 0);
    }

    /**
     * Offset longitude with GPS accuracy.
     *
     * @param currLocation The current location.
     * @param offset The offset in meters.
     *
     * @return The shifted fix.
     */
    private static GeoFix offsetLongitude(final GeoFix currLocation, final double offset) {
        final double flattening = 0.99664719;
        final double latRadians = Math.toRadians(currLocation.getLatitude());
        final double reducedLatitude = Math.atan(flattening * Math.tan(latRadians));
        final double reducedCos = Math.cos(reducedLatitude);
        final double metersPerDegree = 111319.49079327357;
        // For example, at the equator this is 111319.49, so 100 m shifts the longitude by about
        // 0.000898 degrees.
        final double longCoef = reducedCos * metersPerDegree;
        final double realLongCoef;
        // Near ±90 degrees latitude the divisor approaches 0, so the shifted longitude grows very
        // large and the box test fails.
        if (longCoef < 0) {
            realLongCoef = -longCoef;
        } else {
            realLongCoef = longCoef;
        }
        final double longOffset = currLocation.getLongitude() + (offset / realLongCoef);
        return new GeoFix(currLocation.getLatitude(), longOffset, 0, 0);
    }

    /**
     * Check whether the latitude is valid or not.
     *
     * @param latitude The latitude.
     *
     * @return Truth value.
     */
    private static boolean isValidLatitude(final double latitude) {
        // The bounds are inclusive; NaN fails both comparisons and is therefore invalid.
        return latitude >= -90 && latitude <= 90;
    }

    /**
     * Check whether the longitude is valid or not.
     *
     * @param longitude The longitude.
     *
     * @return Truth value.
     */
    private static boolean isValidLongitude(final double longitude) {
        // The bounds are inclusive; NaN is invalid here too.
        return longitude >= -180 && longitude <= 180;
    }

    /**
     * Locker.
     */
    final Object lock;

    /**
     * Is waiting.
     */
    boolean waiting;

    /**
     * Looper.
     */
    Looper looper;
    
}
