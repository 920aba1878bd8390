import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: the stand-in server on a free port, the descriptor pointed at it, and the MIDlet
 * started in MicroEmulator's headless device; then the user's commands and keys on its screens.
 */
public class Phone {
    static StandInServer server;
    static Path jad;
    static Directions midlet;
    /** Record stores: memory (new and empty on each start) or file (kept under user.home). */
    static String rms = "memory";

    /** Starts the stand-in server once per test JVM and writes the descriptor that names it. */
    static String host() throws Exception {
        if (server == null) {
            server = new StandInServer(Path.of("stubs"), 0);
            int port = server.start();
            jad = Files.createTempFile("Directions", ".jad");
            Files.writeString(jad, Files.readString(Path.of("src/main/jad/Directions.jad"))
                    .replace("localhost:8080", "localhost:" + port));
        }
        return "localhost:" + server.server.getAddress().getPort();
    }

    /** A host on a free port that answers one request with these raw bytes, then closes. */
    static String answerOnce(String response) throws Exception {
        ServerSocket socket = new ServerSocket(0);
        new Thread(() -> {
            try (ServerSocket s = socket; Socket client = s.accept()) {
                client.getInputStream().read(new byte[4096]);
                client.getOutputStream().write(response.getBytes());
            } catch (Exception e) {
            }
        }).start();
        return "localhost:" + socket.getLocalPort();
    }

    /** Starts the MIDlet headless with the record stores of the kind in rms. */
    static Directions start() throws Exception {
        host();
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "Directions",
            "--propertiesjad", jad.toString()});
        midlet = (Directions) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    /** A first run up to the main menu: licence notice, splash with OK, main menu. */
    static CarouselCanvas startToMainMenu() throws Exception {
        start();
        await(PagedTextCanvas.class, "License");
        command("OK");
        await(ProgressScreen.class, null);
        command("OK");
        return await(CarouselCanvas.class, null);
    }

    /** Runs a background task on its own thread, as the MIDlet starts its workers, to its end. */
    static void runTask(Runnable task) throws InterruptedException {
        Thread worker = new Thread(task);
        worker.start();
        worker.join(20000);
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static String title(Displayable d) {
        return d instanceof PagedTextCanvas ? ((PagedTextCanvas) d).title : d.getTitle();
    }

    /** Waits up to 20 s for a screen of that type, and with a title that starts so when given. */
    static <T> T await(Class<T> type, String title) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Displayable d = current();
            if (type.isInstance(d) && (title == null || (title(d) != null && title(d).startsWith(title)))) {
                return type.cast(d);
            }
            Thread.sleep(100);
        }
        Displayable d = current();
        throw new AssertionError("waited for " + type.getSimpleName() + " " + title + ", have "
            + d.getClass().getSimpleName() + " " + title(d) + " " + text(d));
    }

    /** Waits up to 20 s until the MIDlet's currentScreen has that name, as after a task ends. */
    static void awaitScreen(String name) throws Exception {
        for (int i = 0; i < 200 && !name.equals(field("currentScreen")); i++) {
            Thread.sleep(100);
        }
        if (!name.equals(field("currentScreen"))) {
            throw new AssertionError("waited for " + name + ", have " + field("currentScreen"));
        }
    }

    /** Waits up to 20 s for a text screen of that title whose text has the fragment. */
    static String awaitText(String title, String fragment) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            Displayable d = current();
            if (title.equals(title(d)) && text(d).contains(fragment)) {
                return text(d);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("waited for " + title + " with " + fragment + ", have " + title(current())
            + " " + text(current()));
    }

    /** The text lines of a text screen, joined. */
    static String text(Displayable d) {
        if (!(d instanceof PagedTextCanvas) || ((PagedTextCanvas) d).lines == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        Vector lines = ((PagedTextCanvas) d).lines;
        for (int i = 0; i < lines.size(); i++) {
            sb.append(lines.elementAt(i)).append(' ');
        }
        return sb.toString();
    }

    static Vector commands(Displayable d) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector) m.invoke(d);
    }

    /**
     * Chooses the command with that label on the current screen, as the host hands it on; waits
     * up to 20 s for a screen that has it.
     */
    static void command(String label) throws Exception {
        for (int tries = 0; tries < 200; tries++) {
            Displayable d = current();
            Vector all = commands(d);
            for (int i = 0; i < all.size(); i++) {
                Command c = (Command) all.elementAt(i);
                if (c.getLabel().equals(label)) {
                    midlet.commandAction(c, d);
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + label + " on " + title(current()) + " " + text(current()));
    }

    /** Picks a row of the current list. */
    static void select(int index) {
        List list = (List) current();
        list.setSelectedIndex(index, true);
        midlet.commandAction(List.SELECT_COMMAND, list);
    }

    /** Presses the key of a game action (Canvas.UP, ...) or a key code on the current canvas. */
    static void key(int gameActionOrCode, boolean gameAction) throws Exception {
        javax.microedition.lcdui.Canvas canvas = (javax.microedition.lcdui.Canvas) current();
        int code = gameAction ? canvas.getKeyCode(gameActionOrCode) : gameActionOrCode;
        Method m = canvas.getClass().getDeclaredMethod("keyPressed", int.class);
        m.setAccessible(true);
        m.invoke(canvas, code);
    }

    /** A private field of the MIDlet, for what a screen keeps out of sight. */
    static Object field(String name) throws Exception {
        Field f = Directions.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(midlet);
    }
}
