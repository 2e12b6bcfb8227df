package unnamed;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

/**
 * LocationRequestThread class.
 * Registers for location updates on its own looper.
 */
final class LocationRequestThread implements Runnable {

    /**
     * LocationRequestThread method.
     * 
     * @param parent The parent LocationFinder.
     * @param ctx The application context.
     * @param listener The location listener to register.
     */
    LocationRequestThread(final LocationFinder parent, 
         final Context ctx, final SingleLocationListener listener) {
        owner = parent;
        context = ctx;
        locationListener = listener;
    }

    /**
     * Set up location updates from all available providers.
     */
    @Override
    public void run() {
        // The Looper must be prepared before requestLocationUpdates so that callbacks are
        // delivered on this thread.
        Looper.prepare();
        // Published so that requestFix's finally block can quit this loop.
        owner.looper = Looper.myLooper();

        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // GPS update but do not raise an exception if there is a problem
        try {
            // A minimum time of 0 and a minimum distance of 0 request every update the provider
            // produces.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, (float) 0.0, locationListener);
        } catch (Exception e) {
            // ignored
        }

        // Network update but do not raise an exception if there is a problem
        try {
            // Tried separately from GPS, so a failure of one provider does not stop the other from
            // being registered.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, (float) 0.0, locationListener);
        } catch (Exception e) {
            // ignored
        }

        // Blocks until requestFix quits the looper; callbacks run inside this call.
        Looper.loop();
    }

    /** The application context. */
    private Context context;

    /** The location listener. */
    private SingleLocationListener locationListener;

    /** The parent LocationFinder instance. */
    private LocationFinder owner;
    
}
