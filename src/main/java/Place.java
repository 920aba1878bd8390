import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Place data structure
 * <P>
 *
 */
public class Place
{

    private String label;
    private String name;
    private String placeName;
    private String description;
    private String address; // block number
    private String street; // street name
    private String crossStreet; // intersecting street name
    private String city;
    private String state;
    private String zip;
    /**
     * Latitude and longitude are in microdegrees. The pair (0, 0) stands for "no position"
     * throughout this class.
     */
    private int latE6;
    private int lonE6;

    /**
     * Constructor for the Place object
     */
    public Place()
    {
        this(null, null, null, null, null);
    }

    /**
     * Constructor for the Place object
     *
     * @param name to associate with this location
     */
    public Place(String name)
    {
        this(name, null, null, null, null, null);
    }

    /**
     * Constructor for the Place object
     *
     * @param streetName name of street
     * @param streetNumber block number on street
     * @param city name of city
     * @param state 2 letter jurisdictional code
     * @param zip postal code
     */
    public Place(String streetName, String streetNumber,
        String city, String state, String zip)
    {
        this(null, streetName, streetNumber, city, state, zip);
    }

    /**
     * Constructor for the Place object
     *
     * @param name if place is well known
     * @param streetName name of street
     * @param streetNumber block number on street
     * @param city name of city
     * @param state 2 letter jurisdictional code
     * @param zip postal code
     */
    public Place(String name,
        String streetName, String streetNumber,
        String city, String state, String zip)
    {
        this.name = name;
        this.address = streetNumber;
        this.street = streetName;
        this.city = city;
        this.state = state;
        this.zip = zip;
        crossStreet = null;
        // Because hasPoint treats (0, 0) as unset, a real position at exactly zero latitude and
        // longitude reads as absent.
        latE6 = 0;  // use hasPoint to qualify this
        lonE6 = 0;
        // Description starts empty rather than null. toString skips both the same way.
        description = "";
        placeName = null;
        // The label starts as the name, and a later setName does not change it.
        label = name;
    }

    /**
     * Returns true if this is enough data to associate a location with.
     *
     * @return true if usable object
     */
    public boolean isUsable()
    {
        // if we have a lat/lon pair
        if (hasPoint()) {
            return true;
        }
        // if name of place
        if (placeName != null) {
            // Any non-null placeName counts here, even an empty one.
            return true;
        }
        // if at least a city and state
        if (((city != null) && (city.length() > 0)) &&
            ((state != null) && (state.length() > 1))) {
            // A state only counts with two or more characters, and the city must be non-empty.
            return true;
        }
        // if only a ZIP code
        if ((zip != null) && (zip.length() == 5)) {
            // Only a ZIP of exactly five characters counts, and its characters are not checked to
            // be digits.
            return true;
        }
        return false;
    }

    /**
     * Sets a label for this part of a route.
     *
     * @param label to be used in a route selection dialog
     */
    public void setLabel(String label)
    {
        this.label = label;
    }

    /**
     * Returns a label to describe this part of a route.
     *
     * @return label
     */
    public String getLabel()
    {
        return this.label;
    }

    /**
     * Sets block number on street.
     *
     * @param address
     */
    public void setAddress(String address)
    {
        this.address = address;
    }

    /**
     * Returns block number on street.
     *
     * @return address
     */
    public String getAddress()
    {
        return address;
    }

    /**
     * Sets name of street.
     *
     * @param street name
     */
    public void setStreet(String street)
    {
        this.street = street;
    }

    /**
     * Returns name of street.
     *
     * @return street name
     */
    public String getStreet()
    {
        return street;
    }

    /**
     * Sets name of intersecting street.
     *
     * @param crossStreet name
     */
    public void setCrossStreet(String crossStreet)
    {
        this.crossStreet = crossStreet;
    }

    /**
     * Returns name of intersecting street.
     *
     * @return cross street name
     */
    public String getCrossStreet()
    {
        return crossStreet;
    }

    /**
     * Sets name of city associated with this street.
     *
     * @param city name
     */
    public void setCity(String city)
    {
        this.city=city;
    }

    /**
     * Returns name of city associated with this street.
     *
     * @return city name
     */
    public String getCity()
    {
        return city;
    }

    /**
     * Sets 2 character jurisdictional state identifier for this street.
     *
     * @param state identifier
     */
    public void setState(String state)
    {
        this.state = state;
    }

    /**
     * Returns 2 character jurisdictional state identifier for this street.
     *
     * @return state identifier
     */
    public String getState()
    {
        return state;
    }

    /**
     * Sets postal code for this street.
     *
     * @param zip postal code
     */
    public void setZip(String zip)
    {
        this.zip = zip;
    }

    /**
     * Returns postal code for this street.
     *
     * @return postal code
     */
    public String getZip()
    {
        return zip;
    }

    /**
     * Copies the two values, so later changes to point do not affect this place. point must not be
     * null.
     */
    public void setPoint(GeoPoint point)
    {
        latE6 = point.getLatitude();
        lonE6 = point.getLongitude();
    }

    /**
     * Returns position.
     *
     * @return GeoPoint
     */
    public GeoPoint getPoint()
    {
        // Returns a new object on each call, holding (0, 0) when no position is set.
        return new GeoPoint(latE6, lonE6);
    }

    public boolean hasPoint()
    {
        // Returns false only when both are zero, so a point with a single zero coordinate still
        // counts.
        if ((latE6 == 0) && (lonE6 == 0)) {
            return false;
        }
        return true;
    }

    /**
     * Sets latitudinal part of this position.
     *
     * @param lat in microdegrees
     */
    public void setLatE6(int lat)
    {
        latE6 = lat;
    }

    /**
     * Sets longitudinal part of this position.
     *
     * @param lon in microdegrees
     */
    public void setLonE6(int lon)
    {
        lonE6 = lon;
    }

    /**
     * Sets a description for this place.
     *
     * @param description of this location particular to place data
     */
    public void setDescription(String description)
    {
        this.description = description;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Sets a descriptive name for this place.
     *
     * @param name place name
     */
    public void setPlaceName(String name)
    {
        this.placeName = name;
    }

    /**
     * Returns a descriptive name for this place.
     *
     * @return place name
     */
    public String getPlaceName()
    {
        return placeName;
    }

    /**
     * Returns a descriptive name for this place.
     *
     * @return place name
     */
    public String getDisplayName()
    {
        return toString();
    }

    /**
     * Returns a string representations of this Place.
     *
     * @return String
     */
    public String toString()
    {
        // Fields are tried in a fixed priority and empty strings are skipped. It returns null when
        // nothing at all is set, so callers of getDisplayName must allow for null.
        if ((name != null) && (name.length() > 0)) {
            return name;
        }

        if ((placeName != null) && (placeName.length() > 0)) {
            return placeName;
        }
        if ((description != null) && (description.length() > 0)) {
            return description;
        }
        if (((street != null) && (street.length() > 0)) &&
            ((crossStreet != null) && (crossStreet.length() > 0))) {
            return street + " & " + crossStreet;
        }
        if ((street != null) && (street.length() > 0)) {
            return street;
        }
        if ((crossStreet != null) && (crossStreet.length() > 0)) {
            return crossStreet;
        }
        if (((city != null) && (city.length() > 0)) &&
            ((state != null) && (state.length() > 1))) {
            // For example, city "Austin" and state "tx" give "Austin, TX".
            return city + ", " + state.toUpperCase();
        }
        if ((city != null) && (city.length() > 0)) {
            return city;
        }
        if ((zip != null) && (zip.length() > 0)) {
            return zip;
        }
        if (hasPoint()) {
            return getPoint().formatCoordinate(4);
        }
        return null;
    }

    /**
     * The field order here must match fromBytes and readFrom exactly. A null is written as "" and
     * read back as null, so empty strings come back as null. A string too long for writeUTF makes
     * this return null.
     */
    public byte[] toBytes()
    {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            writeOptionalUTF(dos,label);
            writeOptionalUTF(dos,name);
            writeOptionalUTF(dos,address);
            writeOptionalUTF(dos,street);
            writeOptionalUTF(dos,crossStreet);
            writeOptionalUTF(dos,city);
            writeOptionalUTF(dos,state);
            writeOptionalUTF(dos,zip);
            writeOptionalUTF(dos,description);
            writeOptionalUTF(dos,placeName);
            dos.writeInt(latE6);
            dos.writeInt(lonE6);
            byte[] data = baos.toByteArray();
            baos.close();
            dos.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Malformed or short data gives null here rather than an exception.
     */
    public static Object fromBytes(byte[] data)
        throws Exception
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        try {
            Place place = new Place();
            place.setLabel(readOptionalUTF(dis));
            place.setName(readOptionalUTF(dis));
            place.setAddress(readOptionalUTF(dis));
            place.setStreet(readOptionalUTF(dis));
            place.setCrossStreet(readOptionalUTF(dis));
            place.setCity(readOptionalUTF(dis));
            place.setState(readOptionalUTF(dis));
            place.setZip(readOptionalUTF(dis));
            place.setDescription(readOptionalUTF(dis));
            place.setPlaceName(readOptionalUTF(dis));
            place.setLatE6(dis.readInt());
            place.setLonE6(dis.readInt());
            dis.close();
            bais.close();
            return place;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same layout as toBytes. Unlike fromBytes, this leaves the stream open and lets read errors
     * propagate, so several places can be read from one stream.
     */
    public static Object readFrom(DataInputStream stream)
        throws Exception
    {
        Place place = new Place();
        place.setLabel(readOptionalUTF(stream));
        place.setName(readOptionalUTF(stream));
        place.setAddress(readOptionalUTF(stream));
        place.setStreet(readOptionalUTF(stream));
        place.setCrossStreet(readOptionalUTF(stream));
        place.setCity(readOptionalUTF(stream));
        place.setState(readOptionalUTF(stream));
        place.setZip(readOptionalUTF(stream));
        place.setDescription(readOptionalUTF(stream));
        place.setPlaceName(readOptionalUTF(stream));
        place.setLatE6(stream.readInt());
        place.setLonE6(stream.readInt());
        return place;
    }

    /**
     * Empty strings are mapped back to null, matching writeOptionalUTF.
     */
    private static String readOptionalUTF(DataInputStream dis)
        throws IOException
    {
        String val = dis.readUTF();
        if (val.length() > 0) {
            return val;
        }
        return null;
    }

    private static void writeOptionalUTF(DataOutputStream dos, String data)
        throws IOException
    {
        if (data != null) {
            dos.writeUTF(data);
        } else {
            dos.writeUTF("");
        }
    }
}
