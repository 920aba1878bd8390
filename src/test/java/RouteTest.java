/*
 * Drives the phone from the main menu to Route Summary, sets both ends from My Places, asks for a
 * route and then walks its steps, the step map and the route map. useDemoPlace goes Find, My
 * Places, a place, then a Use Place row, and ends back on Route Summary; chooseFromMenu acts on
 * the step screen's commands while another screen is current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Route Summary > Route, its steps and their menu, the step, route and overview maps. */
public class RouteTest {

    /** Picks one of the demo places under My Places and uses it as one end. */
    static void useDemoPlace(int place, int end) throws Exception {
        // Row 3 of Find Place is My Places; on Use Place, row 0 sets the origin and row 1 the
        // destination.
        Phone.command("Find");
        Phone.await(List.class, "Find Place");
        Phone.select(3);
        Phone.await(List.class, "My Places");
        Phone.select(place);
        Phone.await(List.class, "Use Place: ");
        Phone.select(end);
        Phone.await(PagedTextCanvas.class, "Route Summary");
    }

    /** The host shows a soft-key menu as a list of its own while the user picks a command. */
    static void chooseFromMenu(String label) throws Exception {
        // The step screen is taken before the Menu list covers it, and its commands go to the
        // MIDlet with it as their screen; every command with that label is run, not just the
        // first.
        StepScreen step = Phone.await(StepScreen.class, null);
        Display.getDisplay(Phone.midlet).setCurrent(new List("Menu", Choice.IMPLICIT));
        Phone.await(List.class, "Menu");
        for (Object c : Phone.commands(step)) {
            if (((javax.microedition.lcdui.Command) c).getLabel().equals(label)) {
                Phone.midlet.commandAction((javax.microedition.lcdui.Command) c, step);
            }
        }
    }

    @Test
    public void routeStepsAndTheirMaps() throws Exception {
        Phone.startToMainMenu();
        Phone.command("OK");
        Phone.await(PagedTextCanvas.class, "Route Summary");
        useDemoPlace(1, 0);     // Haight & Ashbury as origin
        useDemoPlace(0, 1);     // Example Company as destination
        String ends = Phone.awaitText("Route Summary", "Dest: Example Company");
        assertTrue(ends, ends.contains("Orig: Haight & Ashbury"));

        Phone.command("Route");
        String text = Phone.awaitText("Route Summary", "Dist:");
        // The summary's distance must match RouteStore's own text, and the route answered here has
        // five steps.
        assertTrue(text, text.contains("Dist: " + RouteStore.getDistanceText()));
        assertTrue(text, text.contains("Route steps: 5"));

        Phone.command("Steps");
        assertEquals("Step 1 of 5", Phone.await(StepScreen.class, null).title);
        // RIGHT moves one step on.
        Phone.key(Canvas.RIGHT, true);
        assertEquals("Step 2 of 5", Phone.await(StepScreen.class, null).title);
        chooseFromMenu("Last");
        Phone.await(StepScreen.class, "Step 5 of 5");
        chooseFromMenu("First");
        Phone.await(StepScreen.class, "Step 1 of 5");
        chooseFromMenu("Help");
        Phone.await(PagedTextCanvas.class, "Step Help");
        Phone.command("OK");

        chooseFromMenu("Step Map");
        MapScreen stepMap = Phone.await(MapScreen.class, null);
        // The step map is titled after its step and has an image loaded.
        assertEquals("Step 1 of 5", stepMap.getMapTitle());
        assertTrue(stepMap.hasMapImage());
        Phone.command("Back");
        // Route on the step menu leads back to Route Summary.
        chooseFromMenu("Route");
        Phone.await(PagedTextCanvas.class, "Route Summary");

        Phone.command("Route Map");
        MapScreen routeMap = Phone.await(MapScreen.class, null);
        assertTrue(routeMap.hasMapImage());
        Phone.command("Back");
        Phone.await(PagedTextCanvas.class, "Route Summary");
    }
}
