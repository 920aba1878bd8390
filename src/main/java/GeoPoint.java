/**
 * A point on the globe as latitude and longitude in millionths of a degree.
 */
public class GeoPoint {
    private int latitude;
    private int longitude;

    public GeoPoint(int latitude, int longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getLatitude() {
        return latitude;
    }

    public int getLongitude() {
        return longitude;
    }

    public String toString() {
        return formatCoordinate(6);
    }

    /**
     * Zero decimals prints the raw integers, 1 to 6 prints fixed-point degrees, and any other
     * value throws IllegalArgumentException.
     */
    public String formatCoordinate(int decimals) {
        if (decimals == 0) return latitude + "," + longitude;
	if (decimals > 0 && decimals <= 6) {
            return formatFixed(latitude, decimals) + "," + formatFixed(longitude, decimals);
        }
        throw new IllegalArgumentException();
    }

    /**
     * Pads to six digits, puts the point six places from the end and cuts the trailing digits. For
     * example, 38123456 with 3 decimals becomes "38.123456" and then "38.123", and 5 becomes
     * ".000005".
     */
    private static String formatFixed(int value, int decimals) {
        StringBuffer buffer = new StringBuffer(Integer.toString(value));
        int padding = 6 - buffer.length();
        for (int n = 0; n < padding; n++) buffer.insert(0, '0');

        buffer.insert(buffer.length() - 6, ".");

        // Truncate to specified decimals
        return buffer.toString().substring(0, buffer.length() - (6 - decimals));
    }
}
