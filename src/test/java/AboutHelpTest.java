import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** About, Help, Info and the diagnostics screens of the main menu. */
public class AboutHelpTest {

    @Test
    public void aboutHelpInfoAndDiagnostics() throws Exception {
        Phone.startToMainMenu();
        Phone.command("About");
        ProgressScreen about = Phone.await(ProgressScreen.class, null);
        assertEquals("Directions for MIDP 2.0", about.alertLines.elementAt(0));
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

    /**
     * A word wider than the screen, as the diagnostics' request lines are, is broken with hyphens
     * and keeps every letter; an alert with no lines still paints.
     */
    @Test
    public void textScreensBreakLongWordsAndPaintEmptyAlerts() throws Exception {
        Phone.start();
        PagedTextCanvas screen = new PagedTextCanvas(Display.getDisplay(Phone.midlet));
        String word = "abcdefghijklmnopqrstuvwxyz".repeat(6);
        screen.appendText(word);
        assertEquals(word + " ", Phone.text(screen).replace("- ", ""));
        ProgressScreen alert = new ProgressScreen(Display.getDisplay(Phone.midlet));
        alert.setLines(new Vector());
        alert.paint(Image.createImage(240, 320).getGraphics());
    }
}
