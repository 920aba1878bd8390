import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

public class AirportTableTest {

    /** Records what the task reports, as the MIDlet's task listener is told. */
    static class Listener implements ProgressListener {
        /**
         * Overwritten by each onStatus, so after a run it holds the final status only.
         */
        String status;
        String error;

        public boolean onProgress(int percentComplete, String message) {
            return false;
        }

        public void setCancelled(boolean cancel) {
        }

        public void onStatus(String message) {
            status = message;
        }

        /**
         * Only the message is kept; the title is dropped.
         */
        public void onError(String title, String message) {
            error = message;
        }
    }

    /**
     * The host and path must be set before runTask starts the worker; the call returns once the
     * worker ends or the 20 s join gives up.
     */
    static AirportTable load(String state, Listener listener) throws Exception {
        AirportTable table = new AirportTable(state, listener);
        table.setHost(Phone.host());
        table.setPath("/res");
        Phone.runTask(table);
        return table;
    }

    @Test
    public void loadsTheAirportsOfOneState() throws Exception {
        Listener listener = new Listener();
        AirportTable table = load("CA", listener);
        assertNull(listener.error);
        // A final status of "Finishing" shows the task ran to its end.
        assertEquals("Finishing", listener.status);
        assertEquals(Arrays.asList("LAX [CA]", "OAK [CA]", "SAN [CA]", "SFO [CA]", "SJC [CA]"),
            Arrays.asList(table.getDescriptions()));
        Airport sfo = table.getAirport(3);
        assertEquals("SFO: San Francisco International in CA", sfo.describeLong());
        // Latitude is held in millionths of a degree: 37618972 is 37.618972.
        assertEquals(37618972, sfo.getLocation().getLatitude());
    }

    @Test
    public void aStateWithoutAirportsGivesNone() throws Exception {
        Listener listener = new Listener();
        AirportTable table = load("VT", listener);
        assertNull(listener.error);
        // A state with no rows is not an error: no message, and a count of zero.
        assertEquals(0, table.getCount());
    }

    @Test
    public void aRowThatIsNoAirportEndsTheLoadWithAnError() throws Exception {
        Listener listener = new Listener();
        AirportTable table = new AirportTable("CA", listener);
        // Of the two rows after the blank line, the first holds column names rather than an
        // airport.
        table.setHost(Phone.answerOnce("HTTP/1.0 200 OK\r\n\r\ncode,region,name,lat,lon\n"
            + "SFO,CA,San Francisco International,37618972,-122374889\n"));
        table.setPath("/res");
        Phone.runTask(table);
        assertEquals("Unable to load CA airports", listener.error);
        // The failed load also clears loading, so the table is not left marked as busy.
        assertFalse(table.loading);
    }
}
