package unnamed;

import java.util.List;

final class GeolocationTask implements Runnable {

   private AbstractGeolocationManager geoManager;

   private RetrySettings request;

   GeolocationTask(AbstractGeolocationManager geoManager, RetrySettings request) {
      this.geoManager = geoManager;
      this.request = request;
   }

   @Override
   public final void run() {
      // Both fields are reset before fetching, so readers see 0 and false during the lookup. After
      // an Exception, locationFound stays false and status becomes 1.
      this.geoManager.status = 0;
      ((AbstractGeolocationManager) this.geoManager).locationFound = false;
      int maxRetries = this.request.getMaxRetries();
      int delayMillis = this.request.getDelayMillis();
      List entries = this.request.getEntries();

      try {
         ((AbstractGeolocationManager) this.geoManager).locationFound = this.geoManager
                  .fetchLocation(maxRetries, delayMillis, entries);
         this.geoManager.status = 2;
      } catch (Exception e) {
         this.geoManager.status = 1;
      }
   }
}
