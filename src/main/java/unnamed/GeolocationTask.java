/*
 * Runs one location fetch off the caller's thread. It resets the manager's status to 0 and
 * locationFound to false, then passes the retry settings' timeout, accuracy and authorized zones
 * to fetchLocation. It records status 2 with the fetch result, or status 1 if any exception is
 * thrown, so callers can poll getStatus and isAvailable.
 */
package unnamed;

import java.util.List;

final class GeolocationTask implements Runnable {

   private AbstractGeolocationManager geoManager;

   private RetrySettings settings;

   GeolocationTask(AbstractGeolocationManager geoManager, RetrySettings settings) {
      this.geoManager = geoManager;
      this.settings = settings;
   }

   @Override
   public final void run() {
      this.geoManager.status = 0;
      this.geoManager.locationFound = false;
      int geoFreshness = this.settings.getTimeoutSeconds();
      int geoAccuracy = this.settings.getAccuracy();
      List rangeBoxes = this.settings.getAuthorizedZones();

      try {
         this.geoManager.locationFound = this.geoManager
                  .fetchLocation(geoFreshness, geoAccuracy, rangeBoxes);
         this.geoManager.status = 2;
      } catch (Exception e) {
         this.geoManager.status = 1;
      }
   }
}
