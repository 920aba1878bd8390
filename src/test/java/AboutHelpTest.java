import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** About, Help, Info and the diagnostics screens of the main menu. */
public class AboutHelpTest {

    @Test
    public void aboutHelpInfoAndDiagnostics() throws Exception {
        Phone.startToMainMenu();
        Phone.command("About");
        ProgressScreen about = Phone.await(ProgressScreen.class, null);
        assertEquals("Directions for MIDP 2.0", about.lines2.elementAt(0));
        Phone.command("OK");
        Phone.await(CarouselCanvas.class, null);
        Phone.command("Help");
        Phone.await(PagedTextCanvas.class, "Overview");
        Phone.command("OK");
        Phone.await(CarouselCanvas.class, null);
        for (char key : "0002".toCharArray()) {
            Phone.key(key, false);
        }
        assertTrue(Phone.text(Phone.await(PagedTextCanvas.class, "DIAG 0002")).contains("Disp :"));
        Phone.command("OK");
        CarouselCanvas menu = Phone.await(CarouselCanvas.class, null);
        for (char key : "0004".toCharArray()) {
            Phone.key(key, false);
        }
        Phone.await(PagedTextCanvas.class, "DIAG 0004");
        assertTrue("key codes echoed", menu.displayKey);
        Phone.command("OK");

        // Info shows the licence again: the trial date is set now, and past.
        Phone.await(CarouselCanvas.class, null);
        Phone.command("Info");
        PagedTextCanvas licence = Phone.await(PagedTextCanvas.class, "License");
        assertTrue(Phone.text(licence), Phone.text(licence).contains("license expired"));
        assertEquals(1, Phone.commands(licence).size());   // Exit only
    }
}
