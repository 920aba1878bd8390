import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The place forms, My Places, Use Place, and the route ends: Return Route, Clear Route. */
public class PlacesTest {

    static Form openForm(int row, String title) throws Exception {
        Phone.command("Find");
        Phone.await(List.class, "Find Place");
        Phone.select(row);
        return Phone.await(Form.class, title);
    }

    static void fill(Form form, String... values) {
        for (int i = 0; i < values.length; i++) {
            ((TextField) form.get(i)).setString(values[i]);
        }
    }

    @Test
    public void formsMyPlacesAndRouteEnds() throws Exception {
        Phone.startToMainMenu();
        Phone.command("OK");
        Phone.await(PagedTextCanvas.class, "Route Summary");

        // An empty address form returns to Find Place; Clear Form empties a filled one.
        Form address = openForm(0, "Address");
        fill(address, "123", "Example Ave", "Springfield", "IL", "62701");
        Phone.command("Clear Form");
        for (int i = 0; i < 5; i++) {
            assertEquals("", ((TextField) address.get(i)).getString());
        }
        Phone.command("Done");
        Phone.await(List.class, "Find Place");
        Phone.command("Route");

        // Done on an address gives Use Place for it; Use as Orig fills the summary.
        address = openForm(0, "Address");
        fill(address, "123", "Example Ave", "Springfield", "ill", "62701");
        Phone.command("Done");
        Phone.await(List.class, "Use Place: Example Ave");
        assertEquals("il", ((Place) Phone.field("currentPlace")).getState());
        Phone.select(0);
        Phone.awaitText("Route Summary", "Orig: Example Ave");

        // The intersection form: Done gives Use Place; Use as Dest.
        Form corner = openForm(1, "Intersection");
        Phone.command("Clear Form");
        fill(corner, "Haight St", "Ashbury St", "San Francisco", "CA");
        Phone.command("Done");
        Phone.await(List.class, "Use Place: Haight St & Ashbury St");
        Phone.select(1);
        String ends = Phone.awaitText("Route Summary", "Dest: Haight St & Ashbury St");
        assertTrue(ends, ends.contains("Orig: Example Ave"));

        // Return Route swaps the ends once a route is there.
        Phone.command("Route");
        Phone.awaitText("Route Summary", "Dist:");
        Phone.command("Return Route");
        ends = Phone.awaitText("Route Summary", "Orig: Haight St & Ashbury St");
        assertTrue(ends, ends.contains("Dest: Example Ave"));

        // My Places: the demo places; Save Place under a typed name; Delete.
        Phone.command("Find");
        Phone.await(List.class, "Find Place");
        Phone.select(3);
        List places = Phone.await(List.class, "My Places");
        assertEquals("Example Company", places.getString(0));
        assertEquals("Haight & Ashbury", places.getString(1));
        Phone.select(1);
        Phone.await(List.class, "Use Place: Haight & Ashbury");
        Phone.select(3);
        fill(Phone.await(Form.class, "Name Place?"), "Corner");
        Phone.command("Done");
        Phone.await(List.class, "Use Place: Corner");
        Favorites favorites = (Favorites) Phone.field("favorites");
        assertArrayEquals(new String[] {"Corner", "Example Company", "Haight & Ashbury"}, favorites.getKeys());

        Phone.command("Back");
        Phone.await(List.class, "Find Place");
        Phone.select(3);
        Phone.await(List.class, "My Places").setSelectedIndex(1, true);
        Phone.command("Delete");
        assertTrue(Phone.text(Phone.await(PagedTextCanvas.class, "Deleted")).contains("Example Company deleted"));
        Phone.command("OK");
        assertEquals(2, Phone.await(List.class, "My Places").size());

        // Favorites come back from their record store after a close.
        favorites.close();
        assertArrayEquals(new String[] {"Corner", "Haight & Ashbury"}, new Favorites("MyPlaces").getKeys());

        // Clear Route drops both ends and the ROUTE store.
        Phone.command("Back");
        Phone.command("Route");
        Phone.command("Clear Route");
        ends = Phone.awaitText("Route Summary", "Orig: Not selected");
        assertTrue(ends, ends.contains("Dest: Not selected"));
        RouteStore.load();
        assertEquals(null, RouteStore.getOrigin());
    }

    /** A record of My Places that cannot be read hides none of the others. */
    @Test
    public void anUnreadableRecordHidesNoOtherPlace() throws Exception {
        Phone.start();   // the emulator's record stores
        Favorites places = new Favorites("Unreadable");
        places.saveRecord("Home", new Place("Home"), true);
        RecordStore store = RecordStore.openRecordStore("Unreadable", false);
        store.addRecord(new byte[] {1}, 0, 1);
        places.saveRecord("Work", new Place("Work"), true);
        places.close();
        assertArrayEquals(new String[] {"Home", "Work"}, new Favorites("Unreadable").getKeys());
    }
}
