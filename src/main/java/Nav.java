/**
 * Collection of utility methods to make navigation-related calculations.
 */
public final class Nav
{
	private Nav()
	{
	}

	/**
	 * Convert a angular distance to an approximate meter distance along
	 * a great circle.
	 *
	 * @param microDegrees distance in millionths of a degree
	 * @return Distance in meters.
	 */
	public static int microdegreesToMeters(int microDegrees)
	{
		// 1 nautical mile = 1852 meters, 60 nautical mile = 1 degree,
		// and convert from millionths of a degree
		return (int) ((long) microDegrees * 1852 * 60 / 1000000);
	}

	/**
	 * Convert a meter distance along a great circle to
	 * an approximate angular distance.
	 *
	 * @param meters distance in meters
	 * @return Distance in millionths of a degree
	 */
	public static int metersToMicrodegrees(int meters)
	{
		// 111120 is 1852 * 60 metres per degree. The product is taken as a long, since
		// meters * 1000000 fits in an int only up to 2147 m.
		return (int) ((long) meters * 1000000 / 111120);
	}

	/**
	 * Convert a angular distance to an approximate meter distance,
	 * scaled by the longitude factor of the given latitude.
	 *
	 * @param microDegrees distance in millionths of a degree
	 * @param latitude latitude used to pick the scale factor
	 * @return Distance in meters.
	 */
	public static int toMetersAtLatitude(int microDegrees, int latitude)
	{
		// The product is taken as a long, since microDegrees * 111120 fits in an int only up to
		// 19325 microdegrees.
		int meters = (int) ((long) microDegrees * 1852 * 60 / 1000000);
		// For example, 1000 microdegrees gives 111 m, and at latitude 45 the factor of 71 gives 78
		// m.
		return latitudeScale(latitude) * meters / 100;
	}

	/**
	 * Convert a meter distance to an approximate angular distance,
	 * scaled by the longitude factor of the given latitude.
	 *
	 * @param meters distance along a great circle
	 * @param latitude latitude used to pick the scale factor
	 * @return Distance in millionths of a degree
	 */
	public static int toMicrodegreesAtLatitude(int meters, int latitude)
	{
		// The division by 111120 comes before scaling. For example, 1000 m at latitude 45:
		// 1000000000 / 111120 = 8999, then 899900 / 71 = 12674.
		return (int) ((long) meters *  1000000 / 111120 * 100 / latitudeScale(latitude));
	}

	/**
	 * Calculate the longitude scaling factor based on a latitude.
	 *
	 * @param latitude latitude used to pick the scale factor
	 * @return latitude scale factor in percent
	 */
	private static int latitudeScale(int latitude)
	{
		if (latitude < 0) latitude = -latitude;
		// Bands are whole degrees, so latitude here is in degrees. Each percentage is close to the
		// cosine of the band midpoint, e.g. cos 45° ≈ 0.71.
		if (latitude < 10) return 99;
		if (latitude < 20) return 96;
		if (latitude < 30) return 91;
		if (latitude < 40) return 82;
		if (latitude < 50) return 71;
		if (latitude < 60) return 57;
		if (latitude < 70) return 42;
		if (latitude < 80) return 26;
		return 9;
	}
}
