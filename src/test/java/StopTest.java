import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** Stop on the progress form while the route server has not answered yet. */
public class StopTest {

    @Test
    public void stopReturnsToMainMenuAndTheTaskEndsWithoutTakingTheScreen() throws Exception {
        CarouselCanvas menu = Phone.startToMainMenu();
        Phone.command("OK");
        Phone.await(PagedTextCanvas.class, "Route Summary");
        RouteTest.useDemoPlace(1, 0);
        RouteTest.useDemoPlace(0, 1);

        // A route host that answers only once Stop has been chosen.
        CountDownLatch stopped = new CountDownLatch(1);
        ServerSocket slow = new ServerSocket(0);
        Thread host = new Thread(() -> {
            try (Socket s = slow.accept()) {
                stopped.await();
                OutputStream out = s.getOutputStream();
                String body = "<Route>" + "x".repeat(3000) + "</Route>";
                out.write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body).getBytes());
            } catch (Exception e) {
            }
        });
        host.start();
        Field routeHost = Directions.class.getDeclaredField("routeHost");
        routeHost.setAccessible(true);
        routeHost.set(Phone.midlet, "localhost:" + slow.getLocalPort());

        Phone.command("Route");
        Thread worker = (Thread) Phone.field("worker");
        Form progress = (Form) Phone.field("connectionForm");
        Command stop = (Command) Phone.commands(progress).elementAt(0);
        Phone.midlet.commandAction(stop, progress);
        assertSame(menu, Phone.await(CarouselCanvas.class, null));

        stopped.countDown();
        worker.join(20000);
        assertFalse(worker.isAlive());
        Thread.sleep(1000);
        assertSame(menu, Phone.current());
        slow.close();
    }
}
