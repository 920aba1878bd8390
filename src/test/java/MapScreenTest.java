import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** MapScreen joined as Directions.startMapViewer joins it, on the emulator's display. */
public class MapScreenTest {

    /**
     * The listener, host, path and map id are set before the task runs. The map's log is the
     * assertion message, so a failed fetch shows what happened.
     */
    static MapScreen load(MapScreen map) throws Exception {
        AirportTableTest.Listener listener = new AirportTableTest.Listener();
        map.setListener(listener);
        map.setHost(Phone.host());
        map.setPath("/map");
        map.setMapId("demo");
        Phone.runTask(map);
        assertEquals(map.getLog(), "Finishing", listener.status);
        return map;
    }

    static Place place(String name, int lat, int lon) {
        Place place = new Place(name);
        place.setPoint(new GeoPoint(lat, lon));
        return place;
    }

    @Test
    public void severalPlacesGetTheirMarkersAndTheImage() throws Exception {
        Phone.start();
        MapScreen map = new MapScreen(Display.getDisplay(Phone.midlet));
        Vector places = new Vector();
        // North has the greatest latitude, 37.7922. South has the lowest longitude, -122.4351, so
        // it is both southmost and westmost.
        places.addElement(place("middle", 37774900, -122419400));
        places.addElement(place("north", 37792200, -122397700));
        places.addElement(place("south", 37762500, -122435100));
        map.showPlaces(places);
        load(map);
        assertTrue(map.hasMapImage());
        assertEquals(3, map.getMarkerCount());
        map.selectOutermostMarker(2);   // the northmost marker
        assertEquals("north", map.getCurrentPlace().getDisplayName());
        map.selectOutermostMarker(4);   // the westmost marker
        assertEquals("south", map.getCurrentPlace().getDisplayName());
    }

    @Test
    public void onePlaceGetsTheImage() throws Exception {
        Phone.start();
        MapScreen map = new MapScreen(Display.getDisplay(Phone.midlet));
        map.showPlace(place("Lombard St", 37802100, -122418700));
        load(map);
        assertTrue(map.hasMapImage());
        assertEquals(1, map.getMarkerCount());
    }

    /** The window that buildBounds gives a several-place map, and a place known by its point. */
    @Test
    public void boundsAreMeasuredInMetresAndPointsReadInDegrees() {
        GeoBounds bounds = new GeoBounds(37000000, -122000000, 38000000, -121000000);
        // One degree of latitude is 111120 metres, i.e. 60 times 1852.
        assertEquals(111120, bounds.getLatSpan());
        assertEquals(91118, bounds.getLonSpan());   // one degree of longitude at 37 N
        assertEquals(10000, new GeoBounds(80000000, 0, 81000000, 1000000).getLonSpan());
        bounds.expand(3000);
        // Expanding by 3000 m moves the min corner by 3000/111120, about 0.026997 degrees of
        // latitude. Longitude moves by about 3000/91118, close to 0.032923 degrees.
        assertEquals("36.973003,-122.032923", bounds.getMin().toString());
        // A longitude of 181 degrees is out of range and rejected.
        assertThrows(IllegalArgumentException.class, () -> bounds.include(0, 181000000));
        // With an empty name, the display name is the point in degrees with trailing zeros
        // dropped: 37774900 gives 37.7749.
        assertEquals("37.7749,-122.4194", place("", 37774900, -122419400).getDisplayName());
    }
}
