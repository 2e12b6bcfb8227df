/*
 * Holds the shared state of the location service singleton: GeolocationTask writes status (0 while
 * fetching, 2 after a fetch, 1 on failure) and locationFound from its own thread. Subclasses
 * supply the location-enabled check and the fetch.
 */
package unnamed;

import java.util.List;

public abstract class AbstractGeolocationManager {

   protected static AbstractGeolocationManager instance;

   protected int status;

   /**
    * Package-private so GeolocationTask can write it; isAvailable returns it.
    */
   boolean locationFound;

   public static AbstractGeolocationManager getInstance() {
      if (instance == null) {
         throw new IllegalStateException("AbstractGeolocationManager not initialized");
      }

      return instance;
   }

   public final int getStatus() {
      return this.status;
   }

   public final boolean isAvailable() {
      return this.locationFound;
   }

   protected abstract boolean isLocationEnabled();

   protected abstract boolean fetchLocation(int geoFreshness, int geoAccuracy, List rangeBoxes) throws LocationException;
}
