/*
 * Walks the airport path of Find Place on the headless MIDlet. It goes from Route Summary to the
 * state chooser, through a state with no airports and back, then to CA's airport list, an
 * airport's Info alert and its Use Place list. Each step waits for the next screen by polling the
 * current displayable.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class AirportTest {

    @Test
    public void stateChooserLeadsToTheStatesAirportsAndUsePlace() throws Exception {
        Phone.startToMainMenu();
        Phone.command("OK");                      // Route item: Route Summary
        Phone.await(PagedTextCanvas.class, "Route Summary");
        Phone.command("Find");
        Phone.await(List.class, "Find Place");
        Phone.select(2);                          // Airport
        Phone.await(StateChooserList.class, null);

        // UP from the first code wraps to the last, a state without airports.
        Phone.key(Canvas.UP, true);
        Phone.key(Canvas.FIRE, true);
        PagedTextCanvas none = Phone.await(PagedTextCanvas.class, "No Airports");
        assertTrue(Phone.text(none).contains("WY"));
        Phone.command("OK");

        StateChooserList chooser = Phone.await(StateChooserList.class, null);
        // Four DOWN presses from AK pass AL, AR and AZ to CA, index 4 of the codes, so the chooser
        // shown again starts at index 0 and not at WY.
        for (int i = 0; i < 4; i++) {
            Phone.key(Canvas.DOWN, true);
        }
        assertEquals("CA", chooser.getSelection());
        Phone.key(Canvas.FIRE, true);
        List airports = Phone.await(List.class, "CA Airports");
        assertEquals("SFO [CA]", airports.getString(3));

        // Setting the row without SELECT_COMMAND only marks the airport that Info describes.
        airports.setSelectedIndex(3, true);
        Phone.command("Info");
        Alert info = Phone.await(Alert.class, null);
        assertEquals("SFO: San Francisco International in CA", info.getString());
        // No command on the alert is chosen, so the list is put back on the display directly.
        Display.getDisplay(Phone.midlet).setCurrent(airports);   // the alert dismissed
        Phone.await(List.class, "CA Airports");

        // Phone.select fires SELECT_COMMAND on row 3, SFO, which opens Use Place under the
        // airport's full name.
        Phone.select(3);
        Phone.await(List.class, "Use Place: San Francisco International");
    }
}
