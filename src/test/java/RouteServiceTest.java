/*
 * Runs RouteService against the server at Phone.host() and checks what it leaves in RouteStore.
 * route sets both ends and the route mode, runs the service on its own thread and returns the
 * listener, whose error field holds any failure text. RouteStore and Settings keep their state
 * from one test to the next, so each test sets its own ends, and the one test that changes the
 * route mode undoes it in a finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Test;

/** RouteService and RouteStore, joined as Directions.requestRoute and saveRoute join them. */
public class RouteServiceTest {

    /**
     * One MIDlet start gives the whole class the emulator's record stores; waiting for the License
     * screen shows the start has reached its first screen.
     */
    @BeforeClass
    public static void recordStores() throws Exception {
        Phone.start();   // the emulator's record stores
        Phone.await(PagedTextCanvas.class, "License");
    }

    static AirportTableTest.Listener route(Place origin, Place destination) throws Exception {
        // The ends and the mode go into RouteStore before the worker starts; runTask joins it for
        // up to 20 s, so the listener is read after the task ends or that limit passes.
        RouteStore.setOrigin(origin);
        RouteStore.setDestination(destination);
        RouteStore.setRouteMode(Settings.getInstance().getRouteMode());
        AirportTableTest.Listener listener = new AirportTableTest.Listener();
        RouteService service = new RouteService(listener);
        service.setServiceName("Route");
        service.setHost(Phone.host());
        service.setPath("/route");
        Phone.runTask(service);
        return listener;
    }

    /** Now plus the seconds, as the 12-hour clock the step screens show. */
    static String clock(int seconds) {
        // Locale.ROOT fixes the am/pm text, and 1000L keeps the multiply in long; at 3:05 PM,
        // clock(600) gives 3:15pm.
        SimpleDateFormat format = new SimpleDateFormat("h:mma", Locale.ROOT);
        return format.format(new Date(System.currentTimeMillis() + seconds * 1000L)).toLowerCase(Locale.ROOT);
    }

    /**
     * The code serves as both the id and the place name, which the later checks of getPlaceName
     * and of the header, SFO to OAK, rely on.
     */
    static Place airport(String code) {
        Place place = new Place(code);
        place.setPlaceName(code);
        return place;
    }

    @Test
    public void routeBetweenTwoAirportsIsStoredSavedAndLoaded() throws Exception {
        AirportTableTest.Listener listener = route(airport("SFO"), airport("OAK"));
        assertNull(listener.error);
        int steps = RouteStore.getRouteSize();
        assertEquals(4, steps);   // three legs and the arrival
        int distance = 0;
        int time = 0;
        for (int i = 0; i < steps; i++) {
            distance += ((RouteStep) RouteStore.getSegment(i)).getDistance();
            time += ((RouteStep) RouteStore.getSegment(i)).getTime();
        }
        // The summed distances, as hundredths of a mile cut to one decimal: 1234 gives 12.3 mi;
        // likewise 754 seconds in all give 12 min.
        assertEquals(distance / 100 + "." + distance / 10 % 10 + " mi", RouteStore.getDistanceText());
        assertEquals(time / 60 + " min", RouteStore.getDurationText());
        // Reading the clock before and after getClockTime leaves one match even if a minute turns
        // between the two reads.
        String before = clock(time);
        String arrival = RouteStore.getClockTime(0);
        assertTrue(arrival, arrival.equals(before) || arrival.equals(clock(time)));
        assertTrue(RouteStore.isFresh(Settings.getInstance().getRouteMode()));

        String firstInstruction = ((RouteStep) RouteStore.getSegment(0)).getInstruction();
        // save answers null on success; clear then load proves the step count, the first
        // instruction and the ends come back from the record store.
        assertNull(RouteStore.save(true));
        RouteStore.clear();
        RouteStore.load();
        assertEquals(steps, RouteStore.getRouteSize());
        assertEquals(firstInstruction, ((RouteStep) RouteStore.getSegment(0)).getInstruction());
        assertEquals("SFO", RouteStore.getOrigin().getPlaceName());
        assertTrue(RouteStore.getHeader().startsWith("SFO to OAK"));
    }

    @Test
    public void anEndThatMatchesSeveralPlacesIsNamed() throws Exception {
        Place market = GeocodeServiceTest.place("Market St", null, "San Francisco", "CA");
        // Market St without a cross street matches three blocks, and the listener gets that whole
        // message as its error.
        AirportTableTest.Listener listener = route(airport("SFO"), market);
        assertEquals("Unable to uniquely identify the location for Market St. This location matched 3 blocks."
            + " Please resolve this location with a map to determine which of these possible choices is correct.",
            listener.error);
    }

    /** The ends as the map's Use takes them: the geocoder's place, its street line written as it answers. */
    @Test
    public void endsResolvedOnTheirMapsAreFound() throws Exception {
        // Ends geocoded from lower-case input come back with street lines as the geocoder writes
        // them, house number first.
        AddressParser corner = new AddressParser();
        GeocodeServiceTest.geocode(GeocodeServiceTest.place("market", "castro", "san francisco", "ca"), corner);
        Place address = GeocodeServiceTest.place("example ave", null, "springfield", "il");
        address.setAddress("100");
        AddressParser numbered = new AddressParser();
        GeocodeServiceTest.geocode(address, numbered);
        Place origin = (Place) corner.getAddresses().elementAt(0);
        Place destination = (Place) numbered.getAddresses().elementAt(0);
        assertEquals("Market St & Castro St", origin.getStreet());
        assertEquals("100 Example Ave", destination.getStreet());
        AirportTableTest.Listener listener = route(origin, destination);
        assertNull(listener.error);
        assertTrue(RouteStore.getRouteSize() > 1);
    }

    @Test
    public void aWalkTooLongHasNoRoute() throws Exception {
        // Mode 2, which the expected error calls a walking route, is set for this test only;
        // finally restores mode 0 even when the assertion fails.
        Settings.getInstance().setRouteMode(2);
        try {
            AirportTableTest.Listener listener = route(airport("SFO"), airport("LAX"));
            assertTrue(listener.error, listener.error.startsWith("Unable to determine a walking route"));
        } finally {
            Settings.getInstance().setRouteMode(0);
        }
    }

    /** An answer that names no map host, map service, shape or overview text still saves. */
    @Test
    public void aRouteWithoutItsOptionalTextsIsSaved() throws Exception {
        RouteStore.setOrigin(airport("SFO"));
        RouteStore.setDestination(airport("OAK"));
        // decode answers null on success; this answer has one maneuver and none of the optional
        // texts, and save must still succeed.
        assertNull(new RouteParser().decode(("<Route><OriginLat>37618972</OriginLat><OriginLon>-122374889</OriginLon>"
            + "<DestinationLat>37721278</DestinationLat><DestinationLon>-122220722</DestinationLon><Maneuver>"
            + "<Distance>1200</Distance><Time>900</Time><Lat>37618972</Lat><Lon>-122374889</Lon>"
            + "<Instruction>Drive north</Instruction></Maneuver></Route>").getBytes()));
        assertNull(RouteStore.save(true));
    }
}
