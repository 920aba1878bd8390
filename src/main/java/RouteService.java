/*
 * Requests a route between RouteStore's origin and destination and decodes the reply with a new
 * RouteParser. run is guarded by the running flag and calls buildRequest, then downloads. It nulls
 * the request strings, response and decoder once each is used, then reports success or the
 * decoder's error. buildRequest writes each endpoint with an o or d prefix, choosing an airport
 * code, then a street-and-cross-street form, then an address form. It then adds the route mode and
 * flags from Settings, shape=true and the optional service id.
 */
import java.io.IOException;

/**
 * Route calculation web service agent.
 * <p>
 * This class works in conjunction with the web service and
 * <code>RouteParser</code> instances to retrieve and parse routes.
 * </p>
 */
public class RouteService extends WebService
{
	/**
	 * Fetches a route between the origin and destination in RouteStore and decodes it with a
	 * RouteParser.
	 */
	public RouteService(ProgressListener progressListener)
	{
		finishingStatus = "Finishing";
		parsingStatus = "Formatting";
		this.progressListener = progressListener;
	}

	public void run()
	{
		// A second call while a request runs returns at once; finally clears the flag on every
		// exit.
		if (running) return;
		running = true;
		byte[] response = null;
		try
		{
			buildRequest();
			response = download(requestUrl, requestQuery, progressListener, null, "Getting route...", 5000, downloadMode);
			// Dropped after use so the memory is free before parsing; buildRequest sets them again
			// on the next run.
			requestUrl = null;
			requestQuery = null;
			progressListener.onProgress(1,parsingStatus);
			// A fresh parser is made on every run, replacing any decoder set beforehand.
			decoder = new RouteParser();
			String error = decoder.decode(response);
			response = null;
			decoder = null;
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
			String msg = serviceName + " Cancelled";
			progressListener.onError(msg,msg);
		}
		catch(IOException e)
		{
			progressListener.onError("Sorry...","Error reading " + serviceName + " from server, please try again");
		}
		catch(OutOfMemoryError e)
		{
			progressListener.onError("Sorry...","Out of memory decoding route");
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

	void buildRequest() throws Exception
	{
		// RouteStore must hold both an origin and a destination before run.
		Place o = RouteStore.getOrigin();
		Place d = RouteStore.getDestination();

		StringBuffer sb = new StringBuffer();
		// Settings is read only while building, so a change affects the next request.
		Settings settings = Settings.getInstance();
		sb.append("http://");
		sb.append(host);
		sb.append(path);
		requestUrl = sb.toString();

		sb = new StringBuffer();

		// Each endpoint's name comes first: an origin with place name "ABC" gives "oname=" and its
		// display name, followed by "&oairport=" and the encoded code.
		sb.append("oname=").append(urlEncode(o.getDisplayName()));
		String result = null;
		if (result == null) result = airportParam(o,"o");
		if (result == null) result = streetParam(o,"o");
		if (result == null) result = addressParam(o,"o");
		if (result == null) throw new Exception("Unable to define origin");
		sb.append(result);

		sb.append("&dname=").append(urlEncode(d.getDisplayName()));
		result = null;
		if (result == null) result = airportParam(d,"d");
		if (result == null) result = streetParam(d,"d");
		if (result == null) result = addressParam(d,"d");
		if (result == null) throw new Exception("Unable to define destination");
		sb.append(result);

		// Modes 1 and 4 both send nofw; any other value adds no mode parameter.
		switch (settings.getRouteMode())
		{
			case 0:
				sb.append("&mode=fast");
				break;

			case 1:
				sb.append("&mode=nofw");
				break;

			case 2:
				sb.append("&mode=ped");
				break;

			case 3:
				sb.append("&mode=easy");
				break;

			case 4:
				sb.append("&mode=nofw");
				break;
		}

		if (settings.isTerseInstructions()) sb.append("&terse=true");
		// Avoiding highways sends mks=false whatever the mode.
		if (settings.isAvoidHighways()) sb.append("&mks=false");

		// Always include shapes
		sb.append("&shape=true");

		if (serviceId != null) sb.append("&id=").append(serviceId);

		requestQuery = sb.toString();
	}

	private String airportParam(Place p, String type)
	{
		// A non-empty place name is sent as the airport code and overrides the street fields.
		String code = p.getPlaceName();
		// For type "d" and place name "ABC" this returns "&dairport=" plus the encoded code.
		if (code != null && code.length() > 0) return "&" + type + "airport=" + urlEncode(code);
		return null;
	}

	private String streetParam(Place p, String type)
	{
		String street = p.getStreet();
		String xstreet = p.getCrossStreet();
		String city = p.getCity();
		String state = p.getState();
		String zip = p.getZip();

		if (street == null || street.length() == 0) return null;
		if (xstreet == null || xstreet.length() == 0) return null;
		if (state == null || state.length() == 0) return null;
		// Same rules as the geocoder's street query, with each key prefixed by type.
		if ((city == null || city.length() == 0) && (zip == null || zip.length() == 0)) return null;

		StringBuffer sb = new StringBuffer();
		sb.append("&").append(type).append("street=").append(urlEncode(street));
		sb.append("&").append(type).append("xstreet=").append(urlEncode(xstreet));
		if (city != null && city.length() > 0) sb.append("&").append(type).append("city=").append(urlEncode(city));
		sb.append("&").append(type).append("state=").append(urlEncode(state));
		if (zip != null && zip.length() > 0) sb.append("&").append(type).append("zip=").append(urlEncode(zip));
		return sb.toString();
	}

	private String addressParam(Place p, String type)
	{
		String addr = p.getAddress();
		String street = p.getStreet();
		String city = p.getCity();
		String state = p.getState();
		String zip = p.getZip();

		// Fallback needing only state and a city or zip, so it takes endpoints without a cross
		// street.
		if (state == null || state.length() == 0) return null;
		if ((city == null || city.length() == 0) && (zip == null || zip.length() == 0)) return null;

		StringBuffer sb = new StringBuffer();
		if (addr != null && addr.length() > 0) sb.append("&").append(type).append("addr=").append(urlEncode(addr));
		if (street != null && street.length() > 0) sb.append("&").append(type).append("street=").append(urlEncode(street));
		if (city != null && city.length() > 0) sb.append("&").append(type).append("city=").append(urlEncode(city));
		if (state != null && state.length() > 0) sb.append("&").append(type).append("state=").append(urlEncode(state));
		if (zip != null && zip.length() > 0) sb.append("&").append(type).append("zip=").append(urlEncode(zip));
		return sb.toString();
	}
}
