/*
 * Performs one HTTP request through the MIDP connection framework and returns the response body as
 * bytes, with a helper for form URL encoding. download either POSTs dat as a form body or sends a
 * GET with dat appended after '?'. It reads the body in 1000-byte blocks when the server gives a
 * length, or byte by byte when it does not. A ProgressListener is polled throughout and can abort
 * by returning true, and an optional trace buffer collects a log of the steps. The streams and
 * connection are closed before any error is rethrown.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class WebService implements Runnable {

	 protected ProgressListener progressListener = null;
	 protected ResponseDecoder decoder = null;
	 /**
	  * Static, so the constructor and run clear it for every instance.
	  */
	 protected static boolean running = false;

	protected String serviceName;

	 protected String parsingStatus;
	 protected String finishingStatus;
	protected String requestUrl;
	protected String requestQuery;

	String host;
	String path;
	String serviceId;

	boolean done;
	/** Sent as download's post argument: false sends a GET with the query on the URL. */
	protected boolean downloadMode = false;

	public WebService() {
		 running = false;
		 finishingStatus = "Finishing";
		 parsingStatus = "Parsing";
		 serviceId = null;
		 done = false;
	}

	public void setHost(String s) {
		host = s;
	}

	public void setPath(String s) {
		path = s;
	}

	public void setServiceId(String s) {
		serviceId = s;
	}

	public void setDecoder(ResponseDecoder t) {
		 decoder = t;
	}

	public void setServiceName(String name) {
		serviceName = name;
	}

	public void run() {
		 running = false;
	}

	/**
	 * Keeps only letters, digits, '*', '-', '.' and '_'. Everything else becomes '%' plus
	 * lowercase hex of the char, e.g. space becomes "%20", tab "%09" and 'é' becomes "%e9".
	 */
	static String urlEncode(String s) {
		char c;

		if (s == null || s.length() == 0) { return ""; }
		StringBuffer ans = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			c = s.charAt(i);
			// This range covers control chars, space and !"#$%&'(); below 16 a leading zero keeps
			// the escape two hex digits long.
			if (c <= ')') {
				ans.append((c < 16 ? "%0" : "%") + Integer.toHexString(c));
			} else if (c >= '+' && c <= ',') {
				ans.append("%" + Integer.toHexString(c));
			} else if (c == '/') {
				ans.append("%" + Integer.toHexString(c));
			} else if (c >= ':' && c <= '@') {
				ans.append("%" + Integer.toHexString(c));
			} else if (c >= '[' && c <= '^') {
				ans.append("%" + Integer.toHexString(c));
			} else if (c == '`') {
				ans.append("%" + Integer.toHexString(c));
			} else if (c >= '{') {
				ans.append("%" + Integer.toHexString(c));
			} else {
				ans.append(c);
			}

		}
		return ans.toString();
	}

	/**
	 * Returns the body, or null for a 406 answer with a trace. A failure or abort is thrown as an
	 * IOException once the connection is closed.
	 */
	public byte[] download(String url, String dat, ProgressListener progressListener,
			StringBuffer trace, String progressStart, int lengthGuess,
			boolean post) throws InterruptedIOException, IOException {
		HttpConnection conn = null;
		DataInputStream d = null;
		OutputStream os = null;

		byte[] ans = null;
		Throwable failure = null;

		int progress = 1;

		int BLOCKSIZE = 1000;

		if (progressListener != null) {
			// An abort here throws before anything is opened, so there is nothing to close.
			if (progressListener.onProgress(progress, progressStart)) { throw new InterruptedIOException("Aborted"); }
		}
		if (trace != null) {
			trace.append("\n" + progressStart);
		}

		// Every Throwable from here on is held in failure, so that the streams and connection are
		// closed before it is rethrown.
		try {
			if (post) {
				conn = (HttpConnection) Connector.open(url);
				if (trace != null) {
					trace.append("\n" + "Connected");
				}
				conn.setRequestMethod(HttpConnection.POST);

				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				conn.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Configuration/CLDC-1.0");
				conn.setRequestProperty("Connection", "close");

				// A POST needs a non-null dat. getBytes uses the platform default encoding, and
				// Content-Length counts those bytes.
				byte[] outBytes = dat.getBytes();
				conn.setRequestProperty("Content-Length", Integer.toString(outBytes.length));
				// POST
				if (trace != null) {
					trace.append("\n" + "POST len " + outBytes.length);
				}
				os = conn.openOutputStream();
				os.write(outBytes);
				os.close();
				os = null;
			} else {
				if (dat != null) {
					conn = (HttpConnection) Connector.open(url + "?" + dat);
				} else {
					conn = (HttpConnection) Connector.open(url);
				}
			}

			int response = conn.getResponseCode();
			if (trace != null) {
				trace.append("\n" + "Response: " + response);
			}

			d = conn.openDataInputStream();

			// getLength gives -1 when the server sent no length, which selects the byte-by-byte
			// read below.
			int length = (int) conn.getLength();
			if (trace != null) {
				trace.append("\n" + "Len:" + length);
				trace.append("\n" + "Type:" + conn.getType());
			}
			if (length != -1) {
				// Read the rest in block sized chunks.
				ans = new byte[length];
				int nread = 0;
				int rb = BLOCKSIZE;
				while (nread < length) {
					// Shrinks the last request so the read never runs past the array: a length of
					// 2500 asks for 1000, 1000, then 500.
					if (length - nread < BLOCKSIZE) {
						rb = length - nread;
					}
					// read may return fewer bytes than asked for; the loop simply continues from
					// nread.
					int current = d.read(ans, nread, rb);
					if (current < 0) { throw new IOException("Closed after " + nread + " of " + length); }
					nread += current;

					// Reading 2500 bytes as 1000, 1000 and 500 reports 40, 80 and 100.
					progress = 100 * nread / length;
					if (progressListener != null) {
						boolean dostop = progressListener.onProgress(progress, null);
						Thread.yield();
						if (dostop) { throw new InterruptedIOException("Aborted"); }

					}
				}

				if (trace != null) {
					trace.append("\n" + "Read " + nread);
				}

			} else {

				// Read from the input until there is nothing more to read.
				int count = 0;
				progress = 0;
				ByteArrayOutputStream bytestream = new ByteArrayOutputStream();
				int ch;
				while ((ch = d.read()) != -1) {
					bytestream.write(ch);
					count++;

					// Reports at the first byte and at every 100th byte, measured against
					// lengthGuess because the true size is unknown: lengthGuess 4000 at byte 2000
					// gives 50. A lengthGuess of zero throws ArithmeticException, which comes back
					// to the caller as an IOException.
					if (count == 1 || count % 100 == 0) {
						progress = 100 * count / lengthGuess;
						// Capped at 95 so progress never shows completion while bytes may still
						// arrive.
						if (progress > 95) {
							progress = 95;
						}

						if (progressListener != null) {
							boolean dostop = progressListener.onProgress(progress, null);
							Thread.yield();
							if (dostop) { throw new InterruptedIOException("Aborted"); }
						}
					}
				}
				if (progressListener != null) {
					boolean dostop = progressListener.onProgress(progress, null);
					if (dostop) { throw new InterruptedIOException("Aborted"); }
				}
				if (trace != null) {
					trace.append("\n" + "Read " + count);
				}

				ans = bytestream.toByteArray();
				bytestream.close();
				bytestream = null;
			}

			// A 406 body is moved into the trace only when a trace is given; without one, the body
			// is returned as usual.
			if (trace != null && response == 406) {
				trace.append("\n");
				trace.append(new String(ans));
				trace.append("\n");
				ans = null;
			}

		} catch (Throwable t) {
			failure = t;
		}

		// Runs on success and on failure alike, so the listener ends at 100 once the request has
		// started; its abort answer is ignored here.
		if (progressListener != null) {
			progressListener.onProgress(100, null);
		}

		try {
			if (d != null) d.close();
			if (os != null) os.close();
			if (conn != null) conn.close();
		} catch (IOException ioe) {
		}

		d = null;
		os = null;
		conn = null;

		// An abort's InterruptedIOException is an IOException, so it keeps its type; other
		// throwables are wrapped with their text.
		if (failure instanceof IOException) {
			throw (IOException) failure;
		}
		if (failure != null) {
			throw new IOException(failure.toString());
		}
		return ans;
	}

}
