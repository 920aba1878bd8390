import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstRunShowsLicenceThenSplashThenMainMenu() throws Exception {
        Phone.start();
        PagedTextCanvas licence = Phone.await(PagedTextCanvas.class, "License");
        assertTrue(Phone.text(licence), Phone.text(licence).contains("can be run for"));
        Phone.command("OK");
        ProgressScreen splash = Phone.await(ProgressScreen.class, null);
        assertNotNull("splash image from the resource host", splash.image);
        Phone.command("OK");
        CarouselCanvas menu = Phone.await(CarouselCanvas.class, null);
        assertEquals("route and map items", 2, menu.itemCount);
    }

    /** The phone pauses the MIDlet while the loading splash still waits for its images. */
    @Test
    public void pauseWhileLoadingKeepsTheSplash() throws Exception {
        Phone.host();
        Path jad = Phone.jad;
        try (ServerSocket silent = new ServerSocket(0)) {
            Phone.jad = Files.createTempFile("Directions", ".jad");
            Files.writeString(Phone.jad, Files.readString(jad)
                .replaceFirst("Resource-Host: .*", "Resource-Host: localhost:" + silent.getLocalPort()));
            Phone.start();
            ProgressScreen splash = Phone.await(ProgressScreen.class, null);
            Phone.midlet.pauseApp();
            assertSame(splash, Phone.current());
        } finally {
            Phone.jad = jad;
        }
    }
}
