/*
 * Runs one geocoding request: run builds the query from the Place given to setLocation, downloads
 * the reply, hands it to decoder and reports the outcome to progressListener. The running flag
 * turns a second run into a no-op until the first ends. buildRequest tries a
 * street-and-cross-street query first and falls back to an address query, throwing when neither
 * fits.
 */
import java.io.IOException;

/**
 * Geocodes a single Place. requestUrl carries the host and service name, and requestQuery carries
 * the query string passed to download.
 */
public class GeocodeService extends WebService
{
	/**
	 * Static, so shared by every instance; sent as maxaddr.
	 */
	private static int maxAddresses = 20;
	private Place location;
	public GeocodeService(ProgressListener progressListener)
	{
		finishingStatus = "Received";
		parsingStatus = "Formatting";
		this.progressListener = progressListener;
	}

	public void run()
	{
		if (running) return;
		running = true;

		byte[] response = null;
		try
		{
			buildRequest();
			// The reply is decoded only after the whole download returns.
			response = download(requestUrl, requestQuery, progressListener, null, "Finding...", 1000, downloadMode);
			progressListener.onProgress(1,parsingStatus);
			// decoder must be set before run. decode returns null on success, otherwise an
			// error message.
			String error = decoder.decode(response);
			if (error == null)
			{
				progressListener.onStatus(finishingStatus);
			}
			else
			{
				progressListener.onError("Sorry...",error);
			}
		}
		catch(InterruptedException e)
		{
			// An InterruptedException from download is reported as a cancel, named after
			// serviceName.
			String msg = serviceName + " Cancelled";
			progressListener.onError(msg,msg);
		}
		catch(IOException e)
		{
			progressListener.onError("Sorry...","Error reading " + serviceName + " from server, please try again");
		}
		catch(Exception e)
		{
			System.out.println(e.toString());
			e.printStackTrace();
			progressListener.onError("Sorry...","Unable to perform request");
		}
		finally
		{
			running = false;
		}
	}

	public void setLocation(Place location)
	{
		this.location = location;
	}

	void buildRequest() throws Exception
	{
		StringBuffer sb = new StringBuffer();

		sb.append("http://");
		sb.append(host);
		sb.append(path);
		requestUrl = sb.toString();

		sb = new StringBuffer();

		sb.append("maxaddr=").append(maxAddresses);
		sb.append("&desc=").append(urlEncode(location.getDisplayName()));

		// result starts null, so the chain runs in order and the first non-null query wins.
		String result = null;
		if (result == null) result = buildStreetQuery();
		if (result == null) result = buildAddressQuery();
		// This exception lands in run's general catch as "Unable to perform request".
		if (result == null) throw new Exception("Unable to define location");
		sb.append(result);
		if (serviceId != null) sb.append("&id=").append(serviceId);

		requestQuery = sb.toString();
	}

	/**
	 * Needs street, cross street, state and a city or zip; with no city but a zip, it gives
	 * street, xstreet, state and zip parameters in that order, each value through urlEncode.
	 */
	private String buildStreetQuery()
	{
		String street = location.getStreet();
		String xstreet = location.getCrossStreet();
		String city = location.getCity();
		String state = location.getState();
		String zip = location.getZip();

		if (street == null || street.length() == 0) return null;
		if (xstreet == null || xstreet.length() == 0) return null;
		if (state == null || state.length() == 0) return null;
		if ((city == null || city.length() == 0) && (zip == null || zip.length() == 0)) return null;

		StringBuffer sb = new StringBuffer();
		sb.append("&street=").append(urlEncode(street));
		sb.append("&xstreet=").append(urlEncode(xstreet));
		if (city != null && city.length() > 0) sb.append("&city=").append(urlEncode(city));
		sb.append("&state=").append(urlEncode(state));
		if (zip != null && zip.length() > 0) sb.append("&zip=").append(urlEncode(zip));
		return sb.toString();
	}

	/**
	 * Needs only state plus city or zip; address and street are added when present, so this
	 * fallback takes places that lack a cross street.
	 */
	private String buildAddressQuery()
	{
		String addr = location.getAddress();
		String street = location.getStreet();
		String city = location.getCity();
		String state = location.getState();
		String zip = location.getZip();

		if (state == null || state.length() == 0) return null;
		if ((city == null || city.length() == 0) && (zip == null || zip.length() == 0)) return null;

		StringBuffer sb = new StringBuffer();
		if (addr != null && addr.length() > 0) sb.append("&addr=").append(urlEncode(addr));
		if (street != null && street.length() > 0) sb.append("&street=").append(urlEncode(street));
		if (city != null && city.length() > 0) sb.append("&city=").append(urlEncode(city));
		if (state != null && state.length() > 0) sb.append("&state=").append(urlEncode(state));
		if (zip != null && zip.length() > 0) sb.append("&zip=").append(urlEncode(zip));
		return sb.toString();
	}
}
