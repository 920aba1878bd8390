import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Arrays;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** What a pause, or a resume after it, saves comes back on the next start with the same record stores. */
public class RecordStoresTest {

    @Test
    public void settingsRouteLastLocationAndLastMapComeBackAndTheLicenceHasExpired() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("phone").toString());
        Phone.rms = "file";
        Phone.startToMainMenu();
        Directions first = Phone.midlet;
        Phone.command("Options");
        Phone.await(List.class, "Options");
        Phone.select(2);                          // Help is OFF
        Phone.command("Done");
        Phone.command("OK");
        Phone.await(PagedTextCanvas.class, "Route Summary");
        RouteTest.useDemoPlace(0, 1);          // Example Company as destination
        RouteTest.useDemoPlace(1, 0);          // Haight & Ashbury as origin
        Phone.command("Route");
        Phone.awaitText("Route Summary", "Dist:");
        Phone.command("Main");
        ShowMapOfTest.showMapOf();
        Phone.select(3);                          // the destination: last location and last map
        Phone.await(MapScreen.class, null);
        MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(Phone.midlet).startApp();   // resumed, as after a call
        ((Favorites) Phone.field("favorites")).saveRecord("Home", new Place("Home"), true);
        MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();

        Phone.start();                    // the same record stores
        assertNotSame(first, Phone.midlet);
        PagedTextCanvas licence = Phone.await(PagedTextCanvas.class, "License");
        assertTrue(Phone.text(licence), Phone.text(licence).contains("license expired"));
        assertEquals(1, Phone.commands(licence).size());   // Exit only
        assertFalse(((Settings) Phone.field("settings")).isHelpEnabled());
        assertEquals(5, RouteStore.getRouteSize());
        assertTrue(RouteStore.isFresh(0));
        assertEquals("Haight & Ashbury", RouteStore.getOrigin().getDisplayName());
        assertEquals("Example Company", ((Place) Phone.field("currentPlace")).getDisplayName());
        assertEquals("Example Company", ((Place) Phone.field("lastMap")).getDisplayName());
        assertTrue(Arrays.asList(((Favorites) Phone.field("favorites")).getKeys()).contains("Home"));
    }
}
