import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Vector;

import org.junit.Test;

/** GeocodeService with an AddressParser, joined as Directions.startGeocode joins them. */
public class GeocodeServiceTest {

    /**
     * Every setter runs before runTask, so the service has its host, path, id, name, place and
     * decoder when its thread starts. The returned listener holds the last status and error.
     */
    static AirportTableTest.Listener geocode(Place place, AddressParser parser) throws Exception {
        AirportTableTest.Listener listener = new AirportTableTest.Listener();
        GeocodeService service = new GeocodeService(listener);
        service.setHost(Phone.host());
        service.setPath("/geocode");
        service.setServiceId("demo");
        service.setServiceName("Locations");
        service.setLocation(place);
        service.setDecoder(parser);
        Phone.runTask(service);
        return listener;
    }

    /** A place as the Address and Intersection forms fill it; crossStreet may be null. */
    static Place place(String street, String crossStreet, String city, String state) {
        Place place = new Place();
        place.setStreet(street);
        place.setCrossStreet(crossStreet);
        place.setCity(city);
        place.setState(state);
        return place;
    }

    @Test
    public void anIntersectionWithOneMatch() throws Exception {
        Place corner = place("Haight St", "Ashbury St", "San Francisco", "CA");
        AddressParser parser = new AddressParser();
        AirportTableTest.Listener listener = geocode(corner, parser);
        // "Received" is the final status when the place is found.
        assertEquals("Received", listener.status);
        Vector found = parser.getAddresses();
        assertEquals(1, found.size());
        Place place = (Place) found.elementAt(0);
        assertEquals("Haight St & Ashbury St", place.getDisplayName());
        // The point is in millionths of a degree: 37770100 is 37.7701.
        assertEquals(37770100, place.getPoint().getLatitude());
    }

    @Test
    public void aStreetWithSeveralMatchesAndOneWithNone() throws Exception {
        Place street = place("Market St", null, "San Francisco", "CA");
        AddressParser parser = new AddressParser();
        geocode(street, parser);
        assertEquals(3, parser.getAddresses().size());

        // The same Place and parser are reused. After the failed lookup getAddresses is null, not
        // the three earlier matches.
        street.setStreet("Nowhere St");
        AirportTableTest.Listener listener = geocode(street, parser);
        assertNull(parser.getAddresses());
        // The error text doubles as the assertion message, so a mismatch shows what was reported.
        assertTrue(listener.error, listener.error.startsWith("Unable to find location Nowhere St."));
    }

    /** Under every request: an answer cut short is an error, and a query escapes a tab or newline. */
    @Test
    public void aShortAnswerIsAnErrorAndQueriesEscapeControlCharacters() throws Exception {
        // The header promises 100 bytes, but the body "<Geocode>" has 9 before the socket closes.
        // This gives the message "Closed after 9 of 100".
        String host = Phone.answerOnce("HTTP/1.0 200 OK\r\nContent-Length: 100\r\n\r\n<Geocode>");
        IOException e = assertThrows(IOException.class, () ->
            new WebService().download("http://" + host + "/geocode", null, null, null, "Finding...", 1000, false));
        assertEquals("Closed after 9 of 100", e.getMessage());
        // A tab is 0x09 and a newline 0x0a, so they become %09 and %0a, with hex in lower case.
        assertEquals("Main%09St%0a", WebService.urlEncode("Main\tSt\n"));
    }
}
