/*
 * Downloads one CSV list of airports over HTTP and keeps it in a Vector for listing and lookup by
 * index. run calls loadAirports, which opens the URL built from host, path and code, parses each
 * line read by readLine into an Airport and reports progress and errors to the ProgressListener.
 * The loading flag blocks a second run during a load, and clearing it mid-load makes the parse
 * loop discard the partial list. A host or path left null is put into the URL as the text "null".
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;

public class AirportTable implements Runnable
{
	private String code;
	private Vector airports;
	private ProgressListener callback;
	/**
	 * Set for the length of a load; loadAirports checks it after each row it adds.
	 */
	boolean loading = false;
	private String host;
	private String path;
	private String extension;

	public AirportTable(String code, ProgressListener callback)
	{
		this.code = code;
		this.callback = callback;
		host = null;
		path = null;
		extension = ".csv";
	}

	public String getCode()
	{
		return code;
	}

	public void run()
	{
		if (loading) return;
		// Cleared first so getCount gives 0 and getDescriptions null until the new list is ready.
		airports = null;
		loading = true;
		airports = loadAirports();
		if (airports != null)
		{
			callback.onStatus("Finishing");
		}
		loading = false;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public int getCount()
	{
		return airports == null ? 0 : airports.size();
	}

	public String[] getDescriptions()
	{
		if (airports == null) return null;
		int size = airports.size();
		String[] descriptions = new String[size];
		for (int i = 0; i < size; i++)
		{
			descriptions[i] = ((Airport) airports.elementAt(i)).describeShort();
		}
		return descriptions;
	}


	public Airport getAirport(int index)
	{
		if (index < 0 || index >= airports.size()) return null;
		return (Airport) airports.elementAt(index);
	}

	private Vector loadAirports()
	{
		callback.onProgress(1, "Getting " + code + " Airports");

		String url = "http://" + host + path + "/airports/" + code + extension;

		InputStream is = null;
		ContentConnection con = null;
		Vector airports = null;
		try
		{
			con = (ContentConnection) Connector.open(url);
			is = con.openDataInputStream();
			if (is == null)
			{
				callback.onError(null, "Unable to load " + code + " airports");
				return null;
			}

			// A line longer than 200 bytes makes readLine throw, which fails the whole load.
			byte[] buffer = new byte[200];

			airports = new Vector();

			callback.onProgress(50, null);

			while (true)
			{
				String line = readLine(is, buffer, buffer.length);
				// Lines are code,region,name,lat,lon; a line with fewer than four commas ends the
				// list, and a bad number fails the load through the catch below.
				if (line == null || line.length() == 0) break;
				line = line.trim();

				// Get the next <airport>
				int start = 0;
				int index = line.indexOf(',', start);
				if (index < 0) break;
				String code = line.substring(start, index);

				start = index + 1;
				index = line.indexOf(',', start);
				if (index < 0) break;
				String region = line.substring(start, index);

				start = index + 1;
				index = line.indexOf(',', start);
				if (index < 0) break;
				String name = line.substring(start, index);

				start = index + 1;
				index = line.indexOf(',', start);
				if (index < 0) break;
				int lat = Integer.parseInt(line.substring(start, index));
				int lon = Integer.parseInt(line.substring(index + 1));
				airports.addElement(new Airport(code, region, name, new GeoPoint(lat, lon)));
				if (!loading)
				{
					airports = null;
					callback.onError(null, "Airport loading cancelled");
					break;
				}
			}
		}
		catch(EOFException e)
		{
			callback.onError(null, "Unable to load " + code + " airports");
			airports = null;
		}
		catch(Exception e)
		{
			callback.onError(null, "Unable to load " + code + " airports");
			airports = null;
		}

		try
		{
			if (is != null) is.close();
			if (con != null) con.close();
		}
		catch(IOException e)
		{
		}

		if (airports != null)
		{
			airports.trimToSize();
		}
		Runtime.getRuntime().gc();
		return airports;
	}

	/**
	 * Reads byte by byte, dropping each carriage return and ending at a newline; "AB\r\nCD" then
	 * end of stream gives "AB", then "CD", then null.
	 */
	private String readLine(InputStream is, byte[] buffer, int bufferSize) throws IOException
	{
		int count = 0;
		int ch;
		for (;;)
		{
			ch = is.read();
			if (ch == -1)
			{
				if (count == 0) return null;
				return new String(buffer, 0, count);
			}
			switch (ch)
			{
				case '\r':
					continue;

				case '\n':
					return new String(buffer, 0, count);

				default:
					if (count >= bufferSize) throw new IOException();
					buffer[count++] = (byte) ch;
			}
		}
	}
}
