/**
 * Rectangle of latitude and longitude in microdegrees (degrees multiplied
 * by 1,000,000).
 * 
 * Bounds over the poles or across the dateline are not supported.
 */
public class GeoBounds
{
    private int minLat;
    private int minLon;
    private int maxLat;
    private int maxLon;
    private boolean initialized;

    private GeoBounds()
    {
        minLat = 0;
        minLon = 0;
        maxLat = 0;
        maxLon = 0;
        initialized = false;
    }

    /**
     * Bounds spanned by two corners given in microdegrees.
     *
     * @throws IllegalArgumentException
     * If the corners are outside the valid latitude and longitude range
     */
    public GeoBounds(int lat1,int lon1,int lat2,int lon2)
    {
        // Corners are sorted so that min is never greater than max, whatever the argument order.
        this.minLat = Math.min(lat1,lat2);
        this.minLon = Math.min(lon1,lon2);
        this.maxLat = Math.max(lat1,lat2);
        this.maxLon = Math.max(lon1,lon2);
        // Only the outer edges are checked: the min corner against the lower limits and the max
        // corner against the upper limits.
        if(!isValid())
        {
           throw new IllegalArgumentException();
        }
        
        initialized = true;
    }

    /**
     * A zone which includes only the specified point
     */
    public GeoBounds(GeoPoint point)
    {
        // Gives zero-size bounds with both corners at the point; expand can then widen them.
        this(point.getLatitude(),point.getLongitude(),point.getLatitude(),point.getLongitude());
    }

    public GeoPoint getMin()
    {
        return new GeoPoint(minLat,minLon);
    }

    public GeoPoint getMax()
    {
        return new GeoPoint(maxLat,maxLon);
    }

    /**
     * The north-south distance across the bounds in meters
     */
    public int getLatSpan()
    {
        return Nav.microdegreesToMeters(maxLat - minLat);
    }

    /**
     * The east-west distance across the bounds in meters, measured
     * at the middle latitude of the bounds
     */
    public int getLonSpan()
    {
        // The middle latitude is converted to whole degrees. Adding the two edges and dividing by
        // 2,000,000 averages them and drops the micro part; for example, 40.5 and 41.5 degrees
        // give 41. Integer division truncates toward zero.
        return Nav.toMetersAtLatitude(maxLon - minLon, (maxLat + minLat)/2000000);
    }

    /**
     * Update the edge(s) so that *this* includes the point specified.
     *
     * @returns
     * True if the extent of *this* was altered at all
     *
     * @throws IllegalArgumentException
     * If the point is not a valid coordinate pair in microdegrees
     */
    public boolean include(int lat,int lon)
    {
        if(!isValidCoordinate(lat,lon))
        {
           throw new IllegalArgumentException();
        }

        // Each edge is moved independently; a point already inside leaves the bounds unchanged and
        // returns false.
        boolean altered = false;
        if(lat < minLat)
        {
            minLat = lat;
            altered = true;
        }

        if(lon < minLon)
        {
            minLon = lon;
            altered = true;
        }

        if(lat > maxLat)
        {
            maxLat = lat;
            altered = true;
        }

        if(lon > maxLon)
        {
            maxLon = lon;
            altered = true;
        }

        return altered;
    }

    public boolean includePoint(GeoPoint point)
    {
        return include(point.getLatitude(),point.getLongitude());
    }

    /**
     * Enlarge the bounds on each side by the given number of meters
     * @throws IllegalArgumentException
     * If the enlarged bounds would leave the valid coordinate range
     */
    public void expand(int meters)
    {
        if(meters == 0)
        {
            return;
        }

        int latMicroDegrees = Nav.metersToMicrodegrees(meters);
        // The longitude margin depends on latitude because a degree of longitude covers fewer
        // metres toward the poles. It is computed at the middle latitude in whole degrees.
        int lonMicroDegrees = Nav.toMicrodegreesAtLatitude(meters, (minLat + maxLat)/2000000);

         // Both new corners are checked before any field changes, so a rejected expand leaves the
         // bounds as they were.
         if(!isValidCoordinate(minLat - latMicroDegrees ,minLon - lonMicroDegrees))
        {
           throw new IllegalArgumentException();
        }

        if(!isValidCoordinate(maxLat + latMicroDegrees ,maxLon + lonMicroDegrees))
        {
           throw new IllegalArgumentException();
        }

        minLat -= latMicroDegrees;
        minLon -= lonMicroDegrees;

        maxLat += latMicroDegrees;
        maxLon += lonMicroDegrees;
    }

    public String toString()
    {
        GeoPoint min = new GeoPoint(minLat,minLon);
        GeoPoint max = new GeoPoint(maxLat,maxLon);
        // Min corner then max corner, separated by a comma.
        return min.toString() + "," + max.toString();
    }

    private boolean isValid()
    {
        // Both Points are on the valid part of earth
        if(minLat < -90000000)
        {
            return false;
        }
        if(minLon < -180000000)
        {
            return false;
        }
        if(maxLat > 90000000)
        {
            return false;
        }
        if(maxLon > 180000000)
        {
            return false;
        }

        return true;
    }

    private boolean isValidCoordinate(int lat,int lon)
    {
        if(lat < -90000000 || lat > 90000000)
        {
            return false;
        }

        if(lon < -180000000 || lon > 180000000)
        {
            return false;
        }

        return true;
    }
}
