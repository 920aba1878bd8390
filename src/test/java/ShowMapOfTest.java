/*
 * Checks where each row of the Show Map Of list leads, first with nothing set, then after a route
 * between two demo places. showMapOf reaches the list by key 2 on the main menu; notice picks a
 * row, expects its notice screen and returns to the list with OK.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Show Map Of: each entry leads where the code says. */
public class ShowMapOfTest {

    static List showMapOf() throws Exception {
        Phone.await(CarouselCanvas.class, null);
        Phone.key('2', false);     // the second item, Map
        return Phone.await(List.class, "Show Map Of:");
    }

    static void toMain() throws Exception {
        Phone.command("Main");
        Phone.await(CarouselCanvas.class, null);
    }

    /** An entry with nothing to show gives its notice, and OK returns to the list. */
    static void notice(int entry, String title) throws Exception {
        Phone.select(entry);
        Phone.await(PagedTextCanvas.class, title);
        Phone.command("OK");
        Phone.await(List.class, "Show Map Of:");
    }

    @Test
    public void showMapOfLeadsWhereEachEntrySays() throws Exception {
        Phone.startToMainMenu();
        List maps = showMapOf();
        // With no origin set, row 2 reads <None>; rows 2, 4 and 6 then give notices, and row 0
        // opens Find Place.
        assertEquals("  -<None>", maps.getString(2));
        notice(2, "Origin Undefined");
        notice(4, "No Route");
        notice(6, "No Map");
        Phone.select(0);
        Phone.await(List.class, "Find Place");

        // Both ends and a route: origin, destination, overview and the last map.
        Phone.command("Route");
        // Route on Find Place returns to Route Summary, where both ends are set and then routed.
        Phone.await(PagedTextCanvas.class, "Route Summary");
        RouteTest.useDemoPlace(1, 0);
        RouteTest.useDemoPlace(0, 1);
        Phone.command("Route");
        Phone.awaitText("Route Summary", "Dist:");
        toMain();
        maps = showMapOf();
        // Rows 2, 3 and 4 now name the origin, the destination and the overview.
        assertEquals("  -Haight & Ashbury", maps.getString(2));
        assertEquals("  -Example Company", maps.getString(3));
        assertEquals("  -Overview", maps.getString(4));
        Phone.select(2);
        MapScreen origin = Phone.await(MapScreen.class, null);
        assertEquals("Haight & Ashbury", origin.getMapTitle());
        Phone.command("Back");
        maps = Phone.await(List.class, "Show Map Of:");
        // Showing the origin's map makes it the last map, so row 6 names it.
        assertEquals("  -Haight & Ashbury", maps.getString(6));
        Phone.select(6);
        MapScreen last = Phone.await(MapScreen.class, null);
        assertEquals("Haight & Ashbury", last.getMapTitle());
        Phone.command("Back");
        Phone.await(List.class, "Show Map Of:");
        Phone.select(4);
        MapScreen overview = Phone.await(MapScreen.class, null);
        // The overview is drawn along the route's shape, and row 6 still names the origin
        // afterwards.
        assertTrue(overview.hasSearchSpec());   // drawn along the route's shape
        Phone.command("Back");
        maps = Phone.await(List.class, "Show Map Of:");
        assertEquals("  -Haight & Ashbury", maps.getString(6));   // the overview leaves it
    }
}
