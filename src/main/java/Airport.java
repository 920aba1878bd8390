/**
 * Holds one airport: the code keeps only its first three characters and the region its first two.
 * Both are stored as bytes and rebuilt as Strings on each get, so shorter inputs make the
 * constructor throw.
 */
public class Airport
{
	private byte[] code;
	private byte[] region;
	private String name;
	private GeoPoint location;

	public Airport(String code, String region, String name, GeoPoint location)
	{
		this.region = region.substring(0,2).getBytes();
		this.code = code.substring(0,3).getBytes();
		this.name = name;
		this.location = location;
	}

	public String describeShort()
	{
		return getCode() + " [" + getRegion() + "]";
	}

	public String describeLong()
	{
		return getCode() + ": " + getName() + " in " + getRegion();
	}

	public String getRegion()
	{
		return new String(region);
	}

	public String getCode()
	{
		return new String(code);
	}

	public String getName()
	{
		return name;
	}

	public GeoPoint getLocation()
	{
		return location;
	}
}
