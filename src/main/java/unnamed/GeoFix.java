package unnamed;

/**
 * GeoFix method.
 */
public final class GeoFix {

    /**
     * GeoFix method.
     * 
     * @param aLatitude The latitude.
     * @param aLongitude The longitude.
     * @param androidGpsAccuracy Accuracy in meters.
     * @param androidTime Time in seconds (not stored).
     */
    public GeoFix(final double aLatitude, final double aLongitude,
            final double androidGpsAccuracy, final long androidTime) {
        // The coordinates are not validated here; isWithinAnyBox checks them later. androidTime is
        // dropped.
        this.latitude = aLatitude;
        this.longitude = aLongitude;
        // isWithinAnyBox uses this as a margin in metres on every side; 0 means no margin.
        this.accuracy = androidGpsAccuracy;
    }

    /**
     * Latitude metadata.
     * 
     * @return The lat. value.
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Longitude metadata.
     * 
     * @return The long. value.
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * GPS accuracy metadata.
     * 
     * @return The GPS accuracy metadata value.
     */
    public double getAccuracy() {
        return accuracy;
    }
    
    /** The latitude. */
    private double latitude;

    /** The longitude. */
    private double longitude;

    /** Accuracy in meters. */
    private double accuracy;

}
