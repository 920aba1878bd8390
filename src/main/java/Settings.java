/*
 * Holds user preferences and a trip date in one shared instance, and persists them as record 1 of
 * the "SETTINGS" record store. load reads that record and decodes it with fromBytes; save encodes
 * the shared instance with toBytes and writes it back. When the store, the record or its data is
 * missing or unreadable, defaults are used. The storage figures (maxStorage, currentImage,
 * currentRoute, storedSize) are static and never persisted; getMaxRoute combines them, and
 * storedSize changes only when load or save reaches the store. The date helpers work on the year,
 * month and day fields, with month counted from 1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class Settings {
	/**
	 * Static and not written by toBytes, so it returns to 12 each time the class loads.
	 */
	public static int cyclingSpeed = 12;

	private static int maxStorage = 0;
	private static int currentRoute;
	private static int storedSize;
	private static int currentImage;

	/**
	 * A zero year means no date was chosen; isDateSet tests only the year.
	 */
	private int year = 0;
	private int month = 0;
	private int day = 0;

	private String startAddress = "";
	private String endAddress = "";
	private String viaAddress = "";

	private int zoneOffset = 0;
	private String timeZone = "GMT";

	private boolean helpEnabled = true;
	private int routeMode = 0;
	private boolean terseInstructions = false;
	private boolean avoidHighways = false;
	private boolean showHints = false;

	private String name = "";

	/**
	 * Created eagerly so getInstance has defaults before load runs.
	 */
	private static Settings instance = new Settings();

	private Settings() {
	}

	/**
	 * Replaces the shared object; references taken earlier keep the old values.
	 */
	public static Settings reset() {
		instance = new Settings();
		return instance;
	}

	public static Settings getInstance() {
		return instance;
	}

	public static Settings load() {
		RecordStore r = null;

		try {
			try {
				// Opening with false throws RecordStoreNotFoundException, a RecordStoreException,
				// when nothing was ever saved, so the catch below supplies defaults.
				r = RecordStore.openRecordStore("SETTINGS", false);

				instance = fromBytes(r.getRecord(1));
				// This is the size of the whole store, not just the record; getMaxRoute subtracts
				// it.
				storedSize = r.getSize();

			} catch (RecordStoreException e) {
				// no stored settings yet
				instance = new Settings();
			}
		} catch (Throwable e) {
		}

		// fromBytes returns null for a truncated or malformed record, so defaults replace it here.
		if (null == instance) instance = new Settings();

		closeStore(r);

		return instance;
	}

	/**
	 * Serializes the shared instance, not necessarily this object.
	 */
	public void save() {
		RecordStore r = null;

		byte[] data = instance.toBytes();

		try {
			r = RecordStore.openRecordStore("SETTINGS", true);

			// A next ID of 1 means no record was ever added, so record 1 must be created;
			// setRecord on a missing ID would throw InvalidRecordIDException.
			if (r.getNextRecordID() == 1) {
				r.addRecord(data, 0, data.length);
			} else {
				r.setRecord(1, data, 0, data.length);
			}

			storedSize = r.getSize();
		} catch (RecordStoreNotFoundException e) {
		} catch (RecordStoreException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			closeStore(r);
		}
	}

	public void setDate(int theYear, int theMonth, int theDay) {
		year = theYear;
		month = theMonth;
		day = theDay;
	}

	/**
	 * Counts from the current moment, not from the stored date: addDays(1) stores tomorrow's date
	 * and addDays(0) stores today's.
	 */
	public void addDays(int days) {
		Calendar c = Calendar.getInstance();
		Date d = c.getTime();

		long da = d.getTime();
		da += 24 * 60 * 60 * 1000L * days;
		d.setTime(da);

		c.setTime(d);
		// Calendar months start at 0, so adding 1 keeps the stored month in 1..12.
		month = c.get(Calendar.MONTH) + 1;
		day = c.get(Calendar.DATE);
		year = c.get(Calendar.YEAR);
	}

	public String formatDate() {
		String mo;
		switch (month) {
		// Any month outside 1..12 shows as Jan, including 0 from an unset date, which prints "Jan
		// 0, 0".
		default:
		case 1:
			mo = "Jan";
			break;
		case 2:
			mo = "Feb";
			break;
		case 3:
			mo = "Mar";
			break;
		case 4:
			mo = "Apr";
			break;
		case 5:
			mo = "May";
			break;
		case 6:
			mo = "Jun";
			break;
		case 7:
			mo = "Jul";
			break;
		case 8:
			mo = "Aug";
			break;
		case 9:
			mo = "Sep";
			break;
		case 10:
			mo = "Oct";
			break;
		case 11:
			mo = "Nov";
			break;
		case 12:
			mo = "Dec";
			break;
		}
		return mo + " " + day + ", " + year;
	}

	/**
	 * Moves today's calendar to the stored date but keeps the current time of day, so the
	 * difference is in whole days: tomorrow gives 1, today 0 and yesterday -1.
	 */
	public int daysFromNow() {
		Calendar c = Calendar.getInstance();
		long ms = c.getTime().getTime();

		// Subtracting 1 converts the stored 1-based month to Calendar's 0-based month.
		c.set(Calendar.MONTH, month - 1);
		c.set(Calendar.DATE, day);
		c.set(Calendar.YEAR, year);

		long dt = c.getTime().getTime();
		int delta = (int) ((dt - ms) / (24 * 60 * 60 * 1000));
		return delta;
	}

	/**
	 * Today's date counts as past, because daysFromNow returns 0 for it.
	 */
	public boolean isPast() {
		return daysFromNow() <= 0;
	}

	public boolean isDateSet() {
		return year != 0;
	}

	public void setName(String n) {
		name = n;
	}

	public boolean nameEquals(String match) {
		return name.equals(match);
	}

	public int getRouteMode() {
		return routeMode;
	}

	public void setRouteMode(int routeMode) {
		this.routeMode = routeMode;
	}

	public boolean isTerseInstructions() {
		return terseInstructions;
	}

	public void setTerseInstructions(boolean terseInstructions) {
		this.terseInstructions = terseInstructions;
	}

	public boolean isAvoidHighways() {
		return avoidHighways;
	}

	public boolean isHelpEnabled() {
		return helpEnabled;
	}

	public void setHelpEnabled(boolean helpEnabled) {
		this.helpEnabled = helpEnabled;
	}

	public int getZoneOffset() {
		return zoneOffset;
	}

	/**
	 * Matching is by prefix, so "EST5EDT" takes the EST branch. GMT and UTC are stored as "GMT",
	 * while the other known zones keep the given string. Offsets are hours behind GMT, e.g. PST
	 * gives 8, and any unmatched name falls back to EST with 5. A null tz throws
	 * NullPointerException.
	 */
	public void setTimeZone(String tz) {
		if (tz.startsWith("GMT") || tz.startsWith("UTC")) {
			timeZone = "GMT";
			zoneOffset = 0;
		} else if (tz.startsWith("EST")) {
			timeZone = tz;
			zoneOffset = 5;
		} else if (tz.startsWith("EDT")) {
			timeZone = tz;
			zoneOffset = 4;
		} else if (tz.startsWith("CST")) {
			timeZone = tz;
			zoneOffset = 6;
		} else if (tz.startsWith("CDT")) {
			timeZone = tz;
			zoneOffset = 5;
		} else if (tz.startsWith("MT")) {
			timeZone = tz;
			zoneOffset = 7;
		} else if (tz.startsWith("PST")) {
			timeZone = tz;
			zoneOffset = 8;
		} else if (tz.startsWith("PDT")) {
			timeZone = tz;
			zoneOffset = 7;
		} else {
			timeZone = "EST";
			zoneOffset = 5;
		}
	}

	public String getTimeZone() {
		return timeZone;
	}

	public static void setMaxStorage(int sz) {
		maxStorage = sz;
	}

	public static int getMaxRoute() {
		// Space left for a route after the image, a fixed 3000 and the stored settings: maxStorage
		// 100000, image 20000 and stored 200 give 76800. The result can go negative.
		return maxStorage - (currentImage + 3000 + storedSize);
	}

	public static void setCurrentRoute(int sz) {
		currentRoute = sz;
	}

	public static void setCurrentImage(int sz) {
		currentImage = sz;
	}

	public static String routeTypeName(int t) {
		switch (t) {
		case 2:
			return "Pedestrian";
		case 4:
			return "Cyclist";
		case 3:
			return "Easiest";
		case 1:
			return "No Freeways";
		case 0:
			return "Fastest";
		default:
			return "Unknown";
		}
	}

	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append("Max storage   : " + maxStorage + "\n");
		s.append(" current route: " + currentRoute + "\n");
		s.append(" maximum route: " + getMaxRoute() + "\n");
		s.append(" current image: " + currentImage + "\n");

		return s.toString();
	}

	/**
	 * Fields must be read in exactly the order toBytes writes them; reading past the end or
	 * hitting bad UTF data makes this return null.
	 */
	private static Settings fromBytes(byte[] b) {

		ByteArrayInputStream s = new ByteArrayInputStream(b);
		DataInputStream dis = new DataInputStream(s);

		Settings ans = new Settings();
		try {
			ans.year = dis.readInt();
			ans.month = dis.readInt();
			ans.day = dis.readInt();
			ans.name = dis.readUTF();
			ans.startAddress = dis.readUTF();
			ans.endAddress = dis.readUTF();
			ans.viaAddress = dis.readUTF();
			ans.zoneOffset = dis.readInt();
			ans.timeZone = dis.readUTF();

			ans.routeMode = dis.readInt();
			ans.terseInstructions = dis.readBoolean();
			ans.avoidHighways = dis.readBoolean();
			ans.showHints = dis.readBoolean();
			ans.helpEnabled = dis.readBoolean();

			dis.close();
			s.close();
			return ans;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The order must match fromBytes. Fields appended here make older, shorter records fail to
	 * decode, so load falls back to defaults.
	 */
	private byte[] toBytes() {
		byte b[] = null;
		try {
			ByteArrayOutputStream s = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(s);

			dos.writeInt(year);
			dos.writeInt(month);
			dos.writeInt(day);
			dos.writeUTF(name);
			dos.writeUTF(startAddress);
			dos.writeUTF(endAddress);
			dos.writeUTF(viaAddress);
			dos.writeInt(zoneOffset);
			dos.writeUTF(timeZone);

			dos.writeInt(routeMode);
			dos.writeBoolean(terseInstructions);
			dos.writeBoolean(avoidHighways);
			dos.writeBoolean(showHints);
			dos.writeBoolean(helpEnabled);

			b = s.toByteArray();

			s.close();
			dos.close();
			return b;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Accepts null, so callers can close unconditionally after a failed open.
	 */
	private static void closeStore(RecordStore r) {
		try {
			if (r != null) r.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {
			// no need to handle
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
	}
}
