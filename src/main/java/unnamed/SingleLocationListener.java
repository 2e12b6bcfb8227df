package unnamed;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * SingleLocationListener implements LocationListener interface and we only need onLocationChanged method.
 */
final class SingleLocationListener implements LocationListener {

    /**
     * This method is called by the parent LocationFinder.
     * 
     * @param parent The parent LocationFinder instance to notify when a location is received.
     */
    protected SingleLocationListener(final LocationFinder parent) {
        owner = parent;
    }

    /**
     * Latest received location.
     * 
     * @return The GPS geo. point.
     */
    public Location getLocation() {
        // Not synchronized itself; requestFix calls it while holding owner.lock.
        return location;
    }

    /**
     * This method is called when the location has changed.
     * 
     * @param geolocation the GPS location received from system location service.
     */
    @Override
    public void onLocationChanged(Location geolocation) {
        // Written under the shared lock so the waiting thread sees the new fix once notifyAll
        // wakes it; each fix replaces the previous one.
        synchronized (owner.lock) {
            location = geolocation;
            owner.lock.notifyAll();
        }
    }

    /** This method is called when the provider has been disabled by the user. */
    @Override
    public void onProviderDisabled(String provider) {
    }

    /** This method is called when a provider status changed. */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /** This method is called when a new provider becomes available. */
    @Override
    public void onProviderEnabled(String provider) {
    }

    /**
     * Latest received Android location.
     */
    private Location location;

    /**
     * The parent.
     */
    private LocationFinder owner;

}
