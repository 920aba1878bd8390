/*
 * Drives Use Place > Show Map through the headless MIDlet for an address with several matches, one
 * with a single match, and one with none. showMapOfAddress fills the Address form and picks the
 * Show Map row of Use Place. toRouteSummary returns to Route Summary between cases, so each case
 * begins from the same screen. After each zoom command, the test waits for the MIDlet's
 * currentScreen field to name the map viewer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Use Place > Show Map: one match, several matches, no match. */
public class MapTest {

    /** Find Place > Address with street, city and state, Done, then Show Map. */
    static void showMapOfAddress(String street) throws Exception {
        Phone.command("Find");
        Phone.await(List.class, "Find Place");
        Phone.select(0);
        Form form = Phone.await(Form.class, "Address");
        // Clear Form empties any earlier case's fields. Field 0, the house number, stays empty;
        // fields 1 to 3 are street, city and state.
        Phone.command("Clear Form");
        ((TextField) form.get(1)).setString(street);
        ((TextField) form.get(2)).setString("San Francisco");
        ((TextField) form.get(3)).setString("CA");
        Phone.command("Done");
        Phone.await(List.class, "Use Place: " + street);
        // Row 2 of Use Place is Show Map.
        Phone.select(2);
    }

    static void toRouteSummary() throws Exception {
        Phone.command("Route");
        Phone.await(PagedTextCanvas.class, "Route Summary");
    }

    @Test
    public void placeMaps() throws Exception {
        Phone.startToMainMenu();
        Phone.command("OK");
        Phone.await(PagedTextCanvas.class, "Route Summary");

        showMapOfAddress("Market St");
        PagedTextCanvas matches = Phone.await(PagedTextCanvas.class, "3 matches");
        // The screen's text is the assertion message, so a mismatch shows what was said.
        assertTrue(Phone.text(matches), Phone.text(matches).contains("The location Market St matched 3 locations."));
        Phone.command("OK");
        MapScreen several = Phone.await(MapScreen.class, null);
        assertTrue(several.isMultiMode() && several.hasMapImage());
        // After one DOWN, Use takes the match then selected. Its zip, read from the MIDlet's
        // currentPlace, shows which one it was.
        Phone.key(Canvas.DOWN, true);
        Phone.command("Use");
        Phone.await(List.class, "Use Place: Market St");
        assertEquals("94103", ((Place) Phone.field("currentPlace")).getZip());
        toRouteSummary();

        showMapOfAddress("Lombard St");
        MapScreen one = Phone.await(MapScreen.class, null);
        // The map of a single match is titled with the street typed into the form.
        assertEquals("Lombard St", one.getMapTitle());
        assertTrue(one.isSingleMode() && one.hasMapImage());
        Phone.command("Zoom Out");
        // The zoom is checked through the MIDlet's currentScreen field, not through a displayable.
        Phone.awaitScreen("MapViewer");
        Phone.command("Zoom In 2X");   // offered once zoomed out from the closest-but-one level
        Phone.awaitScreen("MapViewer");
        Phone.command("Back");
        Phone.await(List.class, "Use Place: Lombard St");
        toRouteSummary();

        showMapOfAddress("Nowhere St");
        // With no match, a Sorry screen names the street, and OK leads back to Use Place.
        PagedTextCanvas sorry = Phone.await(PagedTextCanvas.class, "Sorry...");
        assertTrue(Phone.text(sorry).contains("Unable to find location Nowhere St"));
        Phone.command("OK");
        Phone.await(List.class, "Use Place: Nowhere St");
    }
}
