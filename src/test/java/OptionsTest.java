/*
 * Sets each option through the Options screens of the headless MIDlet, then saves the MIDlet's
 * Settings. Settings.load must read back the route mode, brief instructions, time zone with its
 * offset, and help switched off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Options: Route Prefs, time zone and the help toggle are saved. */
public class OptionsTest {

    @Test
    public void optionsAreSaved() throws Exception {
        Phone.startToMainMenu();
        Phone.command("Options");
        Phone.await(List.class, "Options");
        Phone.select(0);
        Form prefs = Phone.await(Form.class, "Route Prefs");
        ((ChoiceGroup) prefs.get(0)).setSelectedIndex(3, true);   // Cyclist: mode 4
        ((ChoiceGroup) prefs.get(1)).setSelectedIndex(0, true);   // Brief
        Phone.command("Done");
        Phone.await(List.class, "Options");
        Phone.select(1);
        Form zones = Phone.await(Form.class, "Timezone");
        ((ChoiceGroup) zones.get(0)).setSelectedIndex(6, true);   // PST
        Phone.command("Done");
        Phone.await(List.class, "Options");
        Phone.select(2);
        List options = Phone.await(List.class, "Options");
        // The help row's label does not change at once. The loop polls up to 100 times, 100 ms
        // apart, and fetches the current list again each time.
        for (int i = 0; i < 100 && !options.getString(2).equals("Help is OFF"); i++) {
            Thread.sleep(100);
            options = Phone.await(List.class, "Options");
        }
        assertEquals("Help is OFF", options.getString(2));
        Phone.command("Done");
        Phone.await(CarouselCanvas.class, null);

        ((Settings) Phone.field("settings")).save();   // as on pause or exit
        // load builds a fresh Settings from storage, so the checks below test stored values rather
        // than the live object.
        Settings saved = Settings.load();
        assertEquals(4, saved.getRouteMode());
        // Brief, row 0 of the second group, is stored as terse instructions.
        assertTrue(saved.isTerseInstructions());
        assertEquals("PST", saved.getTimeZone());
        // Choosing PST stores both the zone's name and its offset of 8.
        assertEquals(8, saved.getZoneOffset());
        assertFalse(saved.isHelpEnabled());
    }
}
