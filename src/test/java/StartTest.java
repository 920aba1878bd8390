import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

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
}
