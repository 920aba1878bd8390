/*
 * Turns a geocoding reply, given as bytes, into a Vector of Place objects, one for each Address
 * block. decode returns null on success and a user-facing message otherwise. decode scans the text
 * with indexOf and hands each block to parseAddressBlock, which fills a Place through extractTag
 * and parseLatLon and appends it to the addresses field. getAddresses is only meaningful after
 * decode, and it is null after any failure.
 */
import java.util.Vector;

public class AddressParser extends ResponseDecoder {
    public static String parseErrorMessage = "Error parsing address result";
    private static AddressParser instance = null;
    /**
     * Rebuilt by every decode call, and set to null whenever decode returns a message.
     */
    private Vector addresses = null;

    public Vector getAddresses() {
        return addresses;
    }

    public String decode(byte[] data) {
        String response = new String(data);

        String multiResultTag = "<MultiGeocodeResult";
        String noResultTag = "<NoGeocodeResult";
        String errorTag = "<GeocodeError";
        String addressStart = "<Address";
        String addressEnd = "</Address";
        int pos = 0;
        int end = 0;
        String text = null;
        addresses = new Vector();
        // Without the multi-result tag, the reply is either a no-result reply, reported using its
        // Description tag, or some other error.
        if ((pos = response.indexOf(multiResultTag)) == -1) {
            addresses = null;
            String description;
            if ((description = extractTag("Description", response, 0)) == null) {
                description = "requested";
            }
            if ((pos = response.indexOf(noResultTag)) != -1) {
                return "Unable to find location " + description
                        + ". Please check your entry and try again";
            } else {
                return "Error in retrieving location document from server";
            }
        }

        text = extractTag("ResultCount", response, pos);
        // Count text that is not numeric makes parseInt throw NumberFormatException, which decode
        // does not catch.
        int resultCount = Integer.parseInt(text);
        int count;
        for (count = 0; count < resultCount; count++) {
            // Each search starts where the previous block ended, so blocks are taken in order.
            if ((pos = response.indexOf(addressStart, pos)) == -1) {
                break;
            }
            if ((end = response.indexOf(addressEnd, pos)) == -1) {
                addresses = null;
                return parseErrorMessage;
            }
            text = response.substring(pos, end);
            try {
                // Any exception here, such as a LatLon value with no comma, becomes
                // parseErrorMessage.
                parseAddressBlock(text);
            } catch (Exception e) {
                addresses = null;
                return parseErrorMessage;
            }
            pos = end;
        }

        // Finding fewer blocks than the stated count ends the loop early. For example, ResultCount
        // 3 with two Address blocks leaves count at 2 and returns this message.
        if (count < resultCount) {
            addresses = null;
            return "Address matched " + resultCount
                    + " blocks -- too many to display. Please provide more detail, include a cross street, or use an alternate address or intersection";
        } else {
            response = null;
            if (addresses != null) addresses.trimToSize();

            // Only a hint to reclaim the response text.
            Runtime.getRuntime().gc();
            return null;
        }
    }

    private void parseAddressBlock(String block) throws Exception {
        Place place = new Place();
        place.setStreet(extractTag("Street", block, 0));
        place.setCity(extractTag("City", block, 0));
        place.setState(extractTag("State", block, 0));
        place.setZip(extractTag("PostalCode", block, 0));
        place.setPoint(parseLatLon(extractTag("LatLon", block, 0)));
        extractTag("Precision", block, 0);
        place.setName(place.getStreet());
        addresses.addElement(place);
    }

    private static GeoPoint parseLatLon(String value) {
        int comma = value.indexOf(',');
        // For example, "38123456,-77123456" gives latitude 38123456 and longitude -77123456.
        int lat = Integer.parseInt(value.substring(0, comma));
        int lon = Integer.parseInt(value.substring(comma + 1));
        return new GeoPoint(lat, lon);
    }
}
