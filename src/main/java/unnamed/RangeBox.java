/*
 * Stores the four bounds of a latitude-longitude rectangle exactly as given and exposes them
 * through getters. The constructor takes them in the order south, west, north, east. Nothing
 * checks that min lies below max or that the degrees are in range.
 */
package unnamed;

/**
 * An authorized zone: latitudes from south to north and longitudes from west to east, in degrees.
 */
final class RangeBox {

    private final double minLatitude;
    private final double minLongitude;
    private final double maxLatitude;
    private final double maxLongitude;

    RangeBox(final double minLatitude, final double minLongitude,
            final double maxLatitude, final double maxLongitude) {
        this.minLatitude = minLatitude;
        this.minLongitude = minLongitude;
        this.maxLatitude = maxLatitude;
        this.maxLongitude = maxLongitude;
    }

    double getMinLatitude() {
        return minLatitude;
    }

    double getMinLongitude() {
        return minLongitude;
    }

    double getMaxLatitude() {
        return maxLatitude;
    }

    double getMaxLongitude() {
        return maxLongitude;
    }
}
