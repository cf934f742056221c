/*
 * Holds a longitude and latitude in degrees that no method changes after construction. Equality
 * and hashing both compare the two values as doubles.
 */
package calralia;

/**
 * A longitude/latitude pair in degrees. Two coordinates are equal when both values are equal.
 */
public class GeoCoordinate {

    private double longitude;
    private double latitude;

    /**
     * The default coordinate is (0, 0).
     */
    public GeoCoordinate() {
    }

    public GeoCoordinate(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof GeoCoordinate) {
            GeoCoordinate o = (GeoCoordinate) obj;
            // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike the
            // == operator.
            return Double.compare(longitude, o.longitude) == 0 && Double.compare(latitude, o.latitude) == 0;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Equal coordinates give equal hashes because Double.hashCode agrees with Double.compare.
        return Double.hashCode(longitude) * 31 + Double.hashCode(latitude);
    }

    @Override
    public String toString() {
        // Longitude comes first, so new GeoCoordinate(12.5, 41.9) prints "12.5,41.9".
        return longitude + "," + latitude;
    }
}
