/*
 * Holds one maneuver of a route: its distance, time, instruction text, sign, an integer lat/lon
 * point and optional shape and bounding strings. toBytes writes these fields in a fixed order with
 * DataOutputStream, and readFrom reads them back in that same order, so the two methods must
 * change together. Optional strings are written as empty UTF strings when null and are read back
 * as null.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class RouteStep
{

    private int distance;
    private int time;
    private String instruction;
    private String sign;
    private int lat;
    private int lon;
    private String extra;

    private String shape;
    private String latLonMin;
    private String latLonMax;

    /**
     * A default step has zero distance and time and a null instruction.
     */
    public RouteStep()
    {
        this(0, 0, null);
    }

    public RouteStep(int distance, int time, String instruction)
    {
        this.distance = distance;
        this.time = time;
        this.instruction = instruction;
        // sign and extra are written without the null guard, so both must be non-null for toBytes
        // to succeed.
        this.sign = "";
        this.extra = "";
        shape = null;
        latLonMin = null;
        latLonMax = null;
    }

    public void setShape(String shape)
    {
        this.shape = shape;
    }

    public void setLatLonMin(String latLonMin)
    {
        this.latLonMin = latLonMin;
    }

    public void setLatLonMax(String latLonMax)
    {
        this.latLonMax = latLonMax;
    }

    public String getShape()
    {
        return shape;
    }

    public String getLatLonMin()
    {
        return latLonMin;
    }

    public String getLatLonMax()
    {
        return latLonMax;
    }

    public void setLon(int lon)
    {
        this.lon = lon;
    }

    public void setLat(int lat)
    {
        this.lat = lat;
    }

    /**
     * Sets length of this step.
     *
     * @param distance length of this step
     */
    public void setDistance(int distance)
    {
        this.distance = distance;
    }

    public int getDistance()
    {
        return distance;
    }

    public void setTime(int time)
    {
        this.time = time;
    }

    public int getTime()
    {
        return time;
    }

    public void setInstruction(String instruction)
    {
        this.instruction = instruction;
    }

    public String getInstruction()
    {
        return instruction;
    }

    public void setSign(String sign)
    {
        this.sign = sign;
    }

    public String getSign()
    {
        return sign;
    }

    /**
     * The field order is distance, time, sign, instruction, extra, shape, latLonMin, latLonMax,
     * lat, lon. Any exception makes the method return null. Examples are a string over 65535
     * encoded bytes, which makes writeUTF throw UTFDataFormatException, and a null sign or extra.
     */
    public byte[] toBytes(boolean shapeEnabled)
    {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(distance);
            dos.writeInt(time);
            dos.writeUTF(sign);
            writeOptionalUTF(dos, instruction);
            dos.writeUTF(extra);
            if (shapeEnabled) {
                writeOptionalUTF(dos,shape);
            } else {
                // With shapes disabled an empty string is written, and readFrom turns it back into
                // null, so the record layout does not change.
                writeOptionalUTF(dos,"");
            }
            writeOptionalUTF(dos,latLonMin);
            writeOptionalUTF(dos, latLonMax);
            dos.writeInt(lat);
            dos.writeInt(lon);
            byte[] data = baos.toByteArray();
            baos.close();
            dos.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sign, instruction and extra are read with plain readUTF, so an empty value comes back as ""
     * rather than null, unlike the three optional strings. A truncated stream throws EOFException,
     * which is caught, so the method returns null.
     */
    public static Object readFrom(DataInputStream dis)
        throws Exception
    {
        try {
            RouteStep step = new RouteStep();
            step.distance = dis.readInt();
            step.time = dis.readInt();
            step.sign = dis.readUTF();
            step.instruction = dis.readUTF();
            step.extra = dis.readUTF();
            step.shape = readOptionalUTF(dis);
            step.latLonMin = readOptionalUTF(dis);
            step.latLonMax = readOptionalUTF(dis);
            step.lat = dis.readInt();
            step.lon = dis.readInt();
            return step;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Both null and "" are written as "", so after a round trip either one reads back as null.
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
