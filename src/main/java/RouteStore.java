/*
 * Holds the current route in static state and saves it to the RMS record store named ROUTE. That
 * state is the origin and destination places, the RouteStep segments, the header, footer, note and
 * extra texts, and the route mode and name. Setting an endpoint calls discard, and each added step
 * stamps segmentsTime, so isFresh can tell whether the steps came after both endpoints were
 * chosen. The time, clock and distance texts come from summing steps from a given index to the
 * end. save writes records in the order load reads them, and both update the storeSize reported to
 * Settings.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class RouteStore {
    private static String recordStoreName = "ROUTE";
    private static Place origin = null;
    /**
     * Millisecond stamps compared by isFresh, where 0 means never set.
     */
    private static long originTime =0; // time stamp of origin place
    private static Place destination = null;
    private static long destinationTime =0; // time stamp of destination place
    /**
     * RouteStep objects in route order; the summing methods start at a given index and run to the
     * end.
     */
    private static Vector segments = new Vector(15);
    private static long segmentsTime = 0;
    private static int storeSize = 0; // >0 if ROUTE RMS exists and is populated
    private static String header = null;
    private static String footer = null;
    private static String note = null;
    private static String extra = null;
    /**
     * -1 until set. Mode 4 makes remainingTime estimate from distance.
     */
    private static int routeMode = -1;
    private static String routeName = null;
    private static DataInputStream dataInputStream;
    /**
     * Shared read buffer for load. dataInputStream always wraps the current array, and both are
     * released when load ends.
     */
    private static byte[] inputBuffer;
    /**
     * Record ID of the first step record, set by load.
     */
    private static int firstStepRecordId;

    private RouteStore() {}

    public static String getDurationText() {
        return formatDuration(0);
    }

    public static String getDistanceText() {
        return getDistanceTextAt(0);
    }

    public static void setNote(String s) {
        note = s;
    }

    public static void setExtra(String s) {
        extra = s;
    }

    public static void setOrigin(Place p) {
        // Discarding first drops steps made for the old endpoint and zeroes segmentsTime, so
        // isFresh stays false until new steps are added.
        discard();
        origin = p;
        originTime = System.currentTimeMillis();
    }

    public static Place getOrigin() {
        return origin;
    }

    public static void setHeader(String s) {
        header = s;
    }

    public static String getHeader() {
        return header;
    }

    public static void setDestination(Place place) {
        discard();
        destination = place;
        destinationTime = System.currentTimeMillis();
    }

    public static Place getDestination() {
        return destination;
    }

    public static void setFooter(String s) {
        footer = s;
    }

    public static void setRouteMode(int mode) {
        routeMode = mode;
    }

    public static int getRouteMode() {
        return routeMode;
    }

    public static void addSegment(RouteStep routeStep) {
        segments.addElement(routeStep);
        // This stamp lets isFresh check that the steps are newer than both endpoints.
        segmentsTime = System.currentTimeMillis();
    }

    public static int getSegmentCount() {
        return segments.size();
    }

    public static Object getSegment(int index) {
        if (index < 0 || index > segments.size()) throw new IndexOutOfBoundsException();
        return segments.elementAt(index);
    }

    /**
     * Adds the remaining travel time, from stepIndex to the end, to the current wall-clock time
     * and formats the arrival as 12-hour time.
     */
    public static String getClockTime(int stepIndex) {
        int totalSeconds = remainingTime(stepIndex);

        // After this split, seconds and minutes are each below 60, so their sums with the current
        // time stay below 120. One subtraction then carries each, while hours may need several.
        int hours = totalSeconds / 3600;
        totalSeconds -= hours * 3600;
        int minutes = totalSeconds / 60;
        totalSeconds -= minutes * 60;

        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        int startHours = calendar.get(Calendar.HOUR_OF_DAY);
        int startMinutes = calendar.get(Calendar.MINUTE);
        int startSeconds = calendar.get(Calendar.SECOND);

        // Handle no Olson phone, MIDlet has to use other means
        String tzId = TimeZone.getDefault().getID();
        // Zone IDs starting with UTC or GMT are treated as giving no local time, so the configured
        // zone offset is subtracted from the hour, adding a day once if the result is negative.
        if (tzId.startsWith("UTC") || tzId.startsWith("GMT")) {
            // Use configured offset
            Settings settings = Settings.getInstance();

            startHours -= settings.getZoneOffset();
            if (startHours < 0) {
                startHours += 24;
            }
        }

        startSeconds += totalSeconds;
        if (startSeconds >= 60) {
            startSeconds -= 60;
            startMinutes++;
        }
        startMinutes += minutes;
        if (startMinutes >= 60) {
            startMinutes -= 60;
            startHours++;
        }
        startHours += hours;
        // For example, 5400 remaining seconds at 22:45:30 gives minutes 45+30=75, carried to 15
        // with hour 23. Adding 1 hour gives 24, wrapped to 0, formatted as "12:15am".
        while (startHours >= 24) {
            startHours -= 24;
        }

        // 12-hour clock without seconds
        return formatClock(startHours, startMinutes, startSeconds, false, false);
    }

    /**
     * Drops seconds unless the total is under a minute. For example, 3725 s gives "1 hr 2 min" and
     * 45 s gives " 45 sec", with a leading space.
     */
    public static String formatDuration(int stepIndex) {
        int totalSeconds = remainingTime(stepIndex);
        int hours = totalSeconds / 3600;
        totalSeconds -= hours * 3600;
        int minutes = totalSeconds / 60;
        totalSeconds -= minutes * 60;
        return formatSpan(hours, minutes, totalSeconds, false);
    }

    public static String getDistanceTextAt(int stepIndex) {
        // The total counts hundredths: the whole part is distance/100 and the one decimal is the
        // tens digit, truncated, so 1234 gives "12.3 mi". With isAvoidHighways set, the total is
        // first scaled by 621/1000 and labelled km, so 1234 becomes 766 and "7.6 km".
        int distance = remainingDistance(stepIndex);
        if (Settings.getInstance().isAvoidHighways()) {
            distance = distance * 621 / 1000;
            return distance / 100 + "." + ((distance / 10) % 10) + " km";
        }
        return distance / 100 + "." + ((distance / 10) % 10) + " mi";
    }

    private static final String pad2(int value) {
  	// For example, 7 gives "07" and 12 gives "12".
  	return value >= 10 ? value + "" : "0" + value;
    }

    private static String formatClock(int hours, int minutes, int seconds, boolean includeSeconds, boolean use24Hour) {
        StringBuffer buffer = new StringBuffer();
        // In 12-hour mode, 13 becomes 1 and 0 becomes 12. am or pm is chosen from the unreduced
        // hour.
        int outHours = use24Hour ? hours : hours % 12;
  	if (!use24Hour && outHours == 0) outHours = 12;
        buffer.append(outHours + ":");
  	buffer.append(pad2(minutes));
        if (includeSeconds) buffer.append(":" + pad2(seconds));
  	if (!use24Hour) buffer.append(hours >= 12 ? "pm" : "am");
        return buffer.toString();
    }

    private static String formatSpan(int hours, int minutes, int seconds, boolean includeSeconds) {
        StringBuffer buffer = new StringBuffer();

        if (hours > 0) buffer.append(hours + " hr ");
        if (hours > 0 || minutes > 0) buffer.append(minutes + " min");
        // The leading space is added even when nothing comes before the seconds.
        if ((hours == 0 && minutes == 0) || includeSeconds) buffer.append(" " + seconds + " sec");
        return buffer.toString();
    }

    public static int remainingTime(int fromStep) {
        // Mode 4 ignores step times and derives seconds from the remaining distance.
        if (routeMode == 4) { // Estimate time from remaining distance
      	    return convertDistance(fromStep, Settings.cyclingSpeed);
        }

        // fromStep equal to the step count is allowed and gives 0.
        if (fromStep < 0 || fromStep > segments.size()) throw new IndexOutOfBoundsException();
        int total = 0;
        for (int i = fromStep; i < segments.size(); i++) {
            RouteStep step = (RouteStep)segments.elementAt(i);
            total += step.getTime();
        }
        return total;
    }

    public static int convertDistance(int fromStep, int speed) {
        int d = remainingDistance(fromStep);
        // Integer division truncates, and a speed of 0 throws ArithmeticException.
        return (d * 36) / speed;
    }

    public static int remainingDistance(int fromStep) {
        if (fromStep < 0 || fromStep > segments.size()) throw new IndexOutOfBoundsException();
        int total = 0;
        for (int i = fromStep; i < segments.size(); i++) {
            RouteStep step = (RouteStep) segments.elementAt(i);
            total += step.getDistance();
        }
        return total;
    }

    public static int getRouteSize() {
        return segments.size();
    }

    public static int getStoreSize() {
        return storeSize;
    }

    /**
     * True only if a step has been stored since the last discard, the route mode matches, and the
     * steps are no older than either endpoint.
     */
    public static boolean isFresh(int mode) {
        boolean fresh;
        if (segmentsTime == 0) {
            fresh = false;
        } else if (routeMode != mode) {
            fresh = false;
        } else {
            fresh = segmentsTime >= originTime && segmentsTime >= destinationTime;
        }
        return fresh;
    }

    public static void compact() {
        // Shrinks the Vector's capacity to its size to free memory.
        trimSegments();
        if (segments == null || segments.size() == 0) {
            return;
        }
    }

    public static String getRouteName() {
        return routeName;
    }

    public static void setRouteName(String newName) {
        routeName = newName;
    }

    private static void trimSegments() {
        segments.trimToSize();
    }

    /**
     * Drops the endpoints, the steps and the name. Header, footer, note, extra and routeMode are
     * kept.
     */
    public static void clear() {
        origin = null;
        destination = null;
        originTime = destinationTime = segmentsTime = 0L;
        if (segments != null) {
            segments.removeAllElements();
        }
        routeName = null;
    }

    /**
     * Keeps origin and destination. Zeroing segmentsTime makes isFresh false and makes save skip
     * the route records.
     */
    public static void discard() {
        segmentsTime = 0L;
        if (segments != null) {
            segments.removeAllElements();
        }
        routeName = null;
        // Hints the collector to reclaim the dropped steps.
        System.gc();
    }

    /**
     * Record layout: 1 is the flag text; then the origin and destination if flagged; then, for a
     * route, the count, name, route mode, header, footer, note, extra, and one record per step.
     * IDs are read as consecutive from 1.
     */
    public static void load() {
        // Starting empty means any early return leaves no old route in memory.
        clear();

        RecordStore recordStore;
        int originFlag = 0;
        int destinationFlag = 0;
        int expectedCount = 0;

        // Open route database or quit
        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, false);
            storeSize = recordStore.getSize();
            // Recorded before reading, so Settings gets the stored size even if parsing later
            // fails.
            Settings.setCurrentRoute(storeSize);
        } catch (RecordStoreNotFoundException e) {
            // A missing store just means nothing was saved.
            clear();
            return;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            // recordStore is unassigned here, so there is nothing to close.
            return;
        }

        try {
            int num = recordStore.getNumRecords();

            // First record lists which parts were saved
            int recordId = 1;
            int recordSize = recordStore.getRecordSize(recordId);
            prepareBuffer(recordSize);
            // getRecord fills the shared buffer from offset 0. Place.readFrom and
            // RouteStep.readFrom read it through dataInputStream, which prepareBuffer has rewound
            // to the start.
            recordStore.getRecord(recordId, inputBuffer, 0);
            String contents = new String(inputBuffer, 0, recordSize);
            recordId++;
            // The flag record is matched by substring; for example, "origin destination route"
            // turns on all three parts.
            originFlag = contents.indexOf("origin") >= 0 ? 1 : 0;
            destinationFlag = contents.indexOf("destination") >= 0 ? 1 : 0;
            int routeFlag = contents.indexOf("route") >= 0 ? 1 : 0;
            if (originFlag != 0) {
                recordSize = recordStore.getRecordSize(recordId);
                prepareBuffer(recordSize);
                recordStore.getRecord(recordId, inputBuffer, 0);
                // setOrigin calls discard, which does no harm here because no steps have been read
                // yet.
                setOrigin((Place) Place.readFrom(dataInputStream));
                recordId++;
            }

            if (destinationFlag != 0) {
                recordSize = recordStore.getRecordSize(recordId);
                prepareBuffer(recordSize);
                recordStore.getRecord(recordId, inputBuffer, 0);
                setDestination((Place) Place.readFrom(dataInputStream));
                recordId++;
            }

            if (routeFlag == 0) {
                // With no route part, expectedCount stays 0 and the steps stay empty, so the
                // finally block keeps the loaded endpoints.
                return;
            }
            recordSize = recordStore.getRecordSize(recordId);
            prepareBuffer(recordSize);
            recordStore.getRecord(recordId, inputBuffer, 0);
            expectedCount = Integer.parseInt(new String(inputBuffer, 0, recordSize));
            recordId++;
            recordSize = recordStore.getRecordSize(recordId);
            prepareBuffer(recordSize);
            recordStore.getRecord(recordId, inputBuffer, 0);
            routeName = new String(inputBuffer, 0, recordSize);
            if (routeName.length() == 0) {
                // save writes a null name as an empty record, so an empty value reads back as
                // null.
                routeName = null;
            }
            recordId++;
            recordSize = recordStore.getRecordSize(recordId);
            prepareBuffer(recordSize);
            recordStore.getRecord(recordId, inputBuffer, 0);
            routeMode = Integer.parseInt(new String(inputBuffer, 0, recordSize));
            recordId++;
            recordSize = recordStore.getRecordSize(recordId);
            prepareBuffer(recordSize);
            recordStore.getRecord(recordId, inputBuffer, 0);
            header = new String(inputBuffer, 0, recordSize);
            recordId++;
            recordSize = recordStore.getRecordSize(recordId);
            prepareBuffer(recordSize);
            recordStore.getRecord(recordId, inputBuffer, 0);
            footer = new String(inputBuffer, 0, recordSize);
            recordId++;
            recordSize = recordStore.getRecordSize(recordId);
            prepareBuffer(recordSize);
            recordStore.getRecord(recordId, inputBuffer, 0);
            note = new String(inputBuffer, 0, recordSize);
            recordId++;
            recordSize = recordStore.getRecordSize(recordId);
            prepareBuffer(recordSize);
            recordStore.getRecord(recordId, inputBuffer, 0);
            extra = new String(inputBuffer, 0, recordSize);
            recordId++;
            // firstStepRecordId is set to the ID of the first step record.
            for (firstStepRecordId = recordId; recordId <= num; recordId++) {
                recordSize = recordStore.getRecordSize(recordId);
                prepareBuffer(recordSize);
                recordStore.getRecord(recordId, inputBuffer, 0);
                RouteStep routestep = (RouteStep) RouteStep.readFrom(dataInputStream);
                // A null step stops the load: discard empties the steps, and the thrown exception
                // is caught below.
                if (routestep == null) {
                    discard();
                    throw new RecordStoreException();
                }
                addSegment(routestep);
                System.gc();
            }

            // Stamped after all steps are read, so even a route saved with zero steps counts as a
            // route for isFresh and save.
            segmentsTime = System.currentTimeMillis();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // If the step count differs from the count record, as after any failure partway
            // through, everything is cleared, including the endpoints.
            if (segments.size() != expectedCount) {
                clear();
            }

            inputBuffer = null;
            // Dropping both references lets the buffer be collected.
            dataInputStream = null; // Allow gc() of input buffer
            closeStore(recordStore);
        }
    }

    private static void prepareBuffer(int size) throws IOException {
        // A new array, 40 bytes larger than needed, and a new stream are made only when the buffer
        // must grow. Otherwise reset rewinds the stream to the start of the array, since a
        // ByteArrayInputStream's mark starts there.
        if (inputBuffer == null || size > inputBuffer.length) {
            inputBuffer = new byte[size + 40];
            dataInputStream = new DataInputStream(new ByteArrayInputStream(inputBuffer));
        } else {
            // Reuse buffer
            dataInputStream.reset();
        }
    }

    public static void deleteStore() {
        try {
            // Failures, including a missing store, are ignored, so callers can delete without
            // checking first.
            RecordStore.deleteRecordStore(recordStoreName);
        } catch (RecordStoreNotFoundException e) {

        } catch (RecordStoreException e) {

        }
    }

    private static void closeStore(RecordStore recordstore) {
        try {
            // A null store is allowed, and a store that is already closed is ignored.
            if (recordstore != null) recordstore.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {

        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the flag record, the endpoints and, for a route, its count, name, mode, texts and
     * steps, in the order load reads them. Returns null on success or when there is nothing to
     * save, and an error message otherwise.
     */
    public static String save(boolean includeShapes) {
        String errorMsg = null;
        RecordStore recordStore = null;
        int size = 0;

        // Make sure we don't exceed the allowed ROUTE storage size
        int storageLimit = Settings.getMaxRoute();

        // Remove previous version if any
        deleteStore();
        // The previous store was just deleted, so with nothing to save no ROUTE store remains.
        boolean hasOrigin = origin != null;
        boolean hasDestination = destination != null;
        // A route exists only if steps were stamped since the last discard, not merely because the
        // Vector has elements.
        boolean hasRoute = segmentsTime > 0L;
        if (!hasOrigin && !hasDestination && !hasRoute) {
            return null;
        }

        try {
            recordStore = RecordStore.openRecordStore(recordStoreName, true);
            StringBuffer buf = new StringBuffer();
            if (hasOrigin) {
                buf.append("origin ");
            }
            if (hasDestination) {
                buf.append("destination ");
            }
            if (hasRoute) {
                buf.append("route");
            }
            // The flag text keeps its trailing spaces, since load only searches it for substrings.
            byte bytes[] = buf.toString().getBytes();
            recordStore.addRecord(bytes, 0, bytes.length);
            if (hasOrigin) {
                bytes = origin.toBytes();
                recordStore.addRecord(bytes, 0, bytes.length);
            }
            if (hasDestination) {
                bytes = destination.toBytes();
                recordStore.addRecord(bytes, 0, bytes.length);
            }
            // Measured with only the endpoints written, so the early return below still reports a
            // non-zero storeSize through the finally block.
            size = recordStore.getSize();
            if (!hasRoute) {
                return null;
            }

            bytes = Integer.toString(segments.size()).getBytes();

            recordStore.addRecord(bytes, 0, bytes.length);
            // Null texts are written as empty records, so the number of route records stays fixed.
            bytes = (routeName == null ? "" : routeName).getBytes();
            recordStore.addRecord(bytes, 0, bytes.length);
            bytes = Integer.toString(routeMode).getBytes();
            recordStore.addRecord(bytes, 0, bytes.length);
            bytes = (header == null ? "" : header).getBytes();
            recordStore.addRecord(bytes, 0, bytes.length);
            bytes = (footer == null ? "" : footer).getBytes();
            recordStore.addRecord(bytes, 0, bytes.length);
            bytes = (note == null ? "" : note).getBytes();
            recordStore.addRecord(bytes, 0, bytes.length);
            bytes = (extra == null ? "" : extra).getBytes();
            recordStore.addRecord(bytes, 0, bytes.length);
            RouteStep step;
            Enumeration elements = segments.elements();
            while (elements.hasMoreElements()) {
                step = (RouteStep)elements.nextElement();
                bytes = step.toBytes(includeShapes);
                // The projected size is the current size plus the record plus 30 bytes. Going over
                // Settings.getMaxRoute stops the save and zeroes size. For example, a limit of
                // 20000, a store of 19500 and a 480-byte step give 20010, which stops the save.
                size = recordStore.getSize() + bytes.length + 30;
                if (size > storageLimit) {
                    size = 0;
                    errorMsg = "Route exceeds storage space available (" + storageLimit + ")";
                    break;
                }
                recordStore.addRecord(bytes, 0, bytes.length);
                size = recordStore.getSize();
            }

        } catch (RecordStoreException e) {
            size = 0;
            errorMsg = "Unable to save route";
        } catch (Exception e) {
            size = 0;
            errorMsg = "Unable to save route";
        } catch (Throwable t) {
            // Every failure, including errors caught only as Throwable, gives the same message and
            // a zero size.
            size = 0;
            errorMsg = "Unable to save route";
        } finally {
            storeSize = size;
            Settings.setCurrentRoute(storeSize);
            closeStore(recordStore);
            // A zero size, from any error or an oversized route, deletes the whole store, so no
            // partial route is kept and storeSize 0 is reported.
            if (storeSize == 0) {
                deleteStore();
            }
            System.gc(); // Reclaim any temporary memory
        }
        return errorMsg;
    }
}
