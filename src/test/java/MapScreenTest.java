import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** MapScreen joined as Directions.startMapViewer joins it, on the emulator's display. */
public class MapScreenTest {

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
        places.addElement(place("middle", 37774900, -122419400));
        places.addElement(place("north", 37792200, -122397700));
        places.addElement(place("south", 37762500, -122435100));
        map.showPlaces(places);
        load(map);
        assertTrue(map.hasMapImage());
        assertEquals(3, map.getMarkerCount());
        map.sortMarkers(2);   // the northmost marker
        assertEquals("north", map.getCurrentPlace().getDisplayName());
        map.sortMarkers(4);   // the westmost marker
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
}
