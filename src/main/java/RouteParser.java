/**
 * Decodes routing responses sent back from a service into a collection of
 * RouteStep objects, each of which represents a single maneuver.
 * <P>
 *
 */
public class RouteParser
    extends ResponseDecoder
{

    /**
     * Turns a routing service reply into state held in RouteStore. The bytes become one string; if
     * it has no "<Route" marker, it is checked in turn for an ambiguous-geocode marker, a
     * no-geocode marker and an error marker, and the first one found gives a message for the user.
     * When a route is present, decode stores the origin and destination coordinates, the route
     * shape and the header, note and extra text. It then cuts out each Maneuver element and hands
     * it to addStep, which builds a RouteStep and appends it to RouteStore. decode returns null on
     * success and a message string on any failure.
     */
    private static RouteParser instance = null;

    public String decode(byte[] input)
    {
        // The bytes are decoded with the platform's default charset.
        String doc = new String(input);
        final String GEO_ERROR = "<MultiGeocode";
        final String NO_GEO_RESULT = "<NoGeocodeResult";
        final String ERROR = "<Error";
        final String ROUTE = "<Route";
        final String MANEUVER = "<Maneuver";
        final String MANEUVER_END = "</Maneuver";
        int i;
        // i holds the position of "<Route". OriginText, MapHost, MapService and the first maneuver
        // are searched from there, while the coordinate tags and Shape are searched from the start
        // of the document.
        i = doc.indexOf(ROUTE);
        if (i==-1) {
            int start;
            start = doc.indexOf(GEO_ERROR);
            if (start != -1) {
                String desc = extractTag("Description", doc, start);
                String count = extractTag("ResultCount", doc, start);
                StringBuffer response = new StringBuffer();
                response.append("Unable to uniquely identify the location for ");
                response.append(desc);
                response.append(". This location matched "+count+" blocks.");
                response.append(" Please resolve this location with a map to determine which of these possible choices is correct.");
                return response.toString();
            }
            start = doc.indexOf(NO_GEO_RESULT);
            if (start != -1) {
                String desc = extractTag("Description", doc, start);
                StringBuffer response = new StringBuffer();
                response.append("Unable to find ");
                response.append(desc);
                response.append(". Please resolve this location with a map or try an alternate address or intersection.");
                return response.toString();
            }
            start = doc.indexOf(ERROR);
            if (start!=-1) {
                // Modes 1, 2 and 4 each get their own advice; any other mode, 3 included, gets the
                // general message.
                switch (RouteStore.getRouteMode()) {
                    case 1:
                        return "Unable to determine a route without using freeways. Try FASTEST route option instead.";
                    case 2:
                        return "Unable to determine a walking route between these locations. Try altering origin or destination.";
                    case 4:
                        return "Unable to determine a legal cycling route between these locations. Try altering origin or destination.";
                    default:
                        return "Unable to determine a route between these locations. Try altering origin or destination.";
                }
            }
            return "Unable to parse response from server";
        }
        Place origin = RouteStore.getOrigin();
        // If a value is missing or is not a decimal integer, parseInt throws
        // NumberFormatException, which decode does not catch, so it reaches the caller.
        int originLat = Integer.parseInt(extractTag("OriginLat", doc, 0));
        int originLon = Integer.parseInt(extractTag("OriginLon", doc, 0));
        origin.setLatE6(originLat);
        origin.setLonE6(originLon);
        RouteStore.setOrigin(origin);
        Place destination = RouteStore.getDestination();
        int destinationLatE6 = Integer.parseInt(extractTag("DestinationLat", doc, 0));
        int destinationLonE6 = Integer.parseInt(extractTag("DestinationLon", doc, 0));
        destination.setLatE6(destinationLatE6);
        destination.setLonE6(destinationLonE6);
        RouteStore.setDestination(destination);
        String route = extractTag("Shape", doc, 0);
        RouteStore.setRouteName(route);
        String originText = extractTag("OriginText", doc, i);
        RouteStore.setHeader(originText);
        String mapHost = extractTag("MapHost", doc, i);
        RouteStore.setNote(mapHost);
        String mapService = extractTag("MapService", doc, i);
        RouteStore.setExtra(mapService);
        // check memory; skip step shapes when low
        boolean includeShape = true;
        // With less than 32000 bytes free, for example 20000, includeShape becomes false and every
        // step of this route is stored with a null shape.
        long free = Runtime.getRuntime().freeMemory();
        if (free < 32000) {
            includeShape = false;
        } 
        String maneuver;
        int start;
        int end;
        while (true) {
            // Each pass searches from i. After a step is added, i moves to that step's closing
            // tag, so the next search starts past the maneuver just handled.
            start = doc.indexOf(MANEUVER,i);
            if (start == -1) {
                break;
            }
            end = doc.indexOf(MANEUVER_END, start);
            if (end == -1) {
                // Steps already added to RouteStore by earlier passes stay there when decode
                // returns this message.
                return "Unable to parse response from server";
            }
            // The substring runs from "<Maneuver" up to, but not including, "</Maneuver", so
            // addStep sees only this step's tags.
            maneuver = doc.substring(start,end);
            try {
                addStep(maneuver,includeShape);
                maneuver = null;
                Runtime.getRuntime().gc();
                i = end;
            } catch (Exception ioe) {
                // Any exception from addStep, such as a non-numeric Distance, ends decode with
                // this message.
                return "Unable to parse response from server";
            }
        }
        // DestinationText is searched after the last maneuver's closing tag, or from the route
        // marker if there were no maneuvers.
        String destinationText = extractTag("DestinationText", doc, i);
        RouteStore.setFooter(destinationText);
        doc = null;
        RouteStore.compact();
        Runtime.getRuntime().gc();
        return null;
    }

    /**
     * Distance, Time, Lat and Lon must parse as integers, or addStep throws. Sign is set only when
     * it is non-null, so otherwise the RouteStep keeps its default empty sign. Shape is null when
     * useShape is false.
     */
    private void addStep(String step, boolean useShape)
        throws Exception
    {
        RouteStep segment = new RouteStep();
        int dist = Integer.parseInt(extractTag("Distance",step,0));
        segment.setDistance(dist);
        int time = Integer.parseInt(extractTag("Time",step,0));
        segment.setTime(time);
        String lat = extractTag("Lat",step,0);
        segment.setLat(Integer.parseInt(lat));
        String lon = extractTag("Lon",step,0);
        segment.setLon(Integer.parseInt(lon));
        String sign = extractTag("Sign",step,0);
        if (sign != null) {
            segment.setSign(sign);
        }
        String instruction = extractTag("Instruction",step,0);
        segment.setInstruction(instruction);

        if (useShape) {
            String shape = extractTag("Shape",step,0);
            segment.setShape(shape);
        }
        else {
            segment.setShape(null);
        }
        String minPoint = extractTag("LatLonMin",step,0);
        segment.setLatLonMin(minPoint);
        String maxPoint = extractTag("LatLonMax",step,0);
        segment.setLatLonMax(maxPoint);
        RouteStore.addSegment(segment);
    }
}
