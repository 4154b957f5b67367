/*
 * Sends one request table to the game server as an HTTP POST and decodes the reply table, both in
 * a tagged binary format whose write and read are also used by code outside the app. A caller
 * builds a worker with a connection, passes the request through setRequestData and calls run. run
 * sets state to 1 and ends it at 2 with the reply in getResponse, or at 3 after a non-200 status,
 * any exception or cancel. cancel may be called from another thread; it closes the streams and the
 * connection so the exchange stops. start is called separately to load or create the stored device
 * id and to read the language and country from the platform locale.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

// One HTTP exchange with the game server, run on its own thread by ServiceRequest, and the wire codec
// shared with the stand-in server (stubs/GameServer.java)
public class ServiceWorker implements Runnable {
	public static String host;
	public static int clientId = 1;
	public static int deviceId;
	/**
	 * Same number as the adapter path segment that CafeTest's direct requests post to.
	 */
	public static int appId = 1052;
	/**
	 * These defaults stay when the platform locale is missing or shorter than two characters;
	 * start overwrites them otherwise.
	 */
	public static String language = "en";
	public static String country = "US";

	public volatile int state; // 0 created, 1 running, 2 done, 3 failed or cancelled
	private HttpConnection conn;
	private DataOutputStream out;
	private DataInputStream in;
	private Hashtable request;
	/**
	 * Starts as an empty table so getResponse never returns null; run replaces it only with a
	 * reply decoded while not cancelled.
	 */
	private Hashtable response = new Hashtable();
	/**
	 * Volatile because cancel sets it from a thread other than the one in run.
	 */
	private volatile boolean cancelled;

	public ServiceWorker(HttpConnection conn, DataOutputStream out, DataInputStream in) {
		this.conn = conn;
		this.out = out;
		this.in = in;
	}

	// device id (kept in record store "did") and locale
	public static void start() {
		byte[] b = Device.readStore("did");
		// The id is kept as four big-endian bytes, so 00 00 01 02 gives 258; a missing record or
		// one of another length leaves deviceId unchanged.
		if (b != null && b.length == 4) {
			deviceId = (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | b[3] & 0xFF;
		}
		// A zero or negative id is replaced: nextInt(0x7FFFFFFF) yields 0 to 0x7FFFFFFE, so adding
		// 1 keeps the new id within 1 to 0x7FFFFFFF, and it is stored back in the same byte order.
		if (deviceId <= 0) {
			deviceId = new Random(System.currentTimeMillis()).nextInt(0x7FFFFFFF) + 1;
			Device.writeStore("did", new byte[] { (byte) (deviceId >> 24), (byte) (deviceId >> 16), (byte) (deviceId >> 8), (byte) deviceId });
		}
		String loc = System.getProperty("microedition.locale");
		// A locale such as en-US gives language en and country US; a locale of two to four
		// characters changes only the language.
		if (loc != null && loc.length() >= 2) {
			language = loc.substring(0, 2).toLowerCase();
			if (loc.length() >= 5) {
				country = loc.substring(3, 5).toUpperCase();
			}
		}
	}

	public void setRequestData(Hashtable h) {
		request = h;
	}

	public void run() {
		state = 1;
		try {
			// The body is encoded in memory first so its length is known for Content-Length, which
			// has to be set before the output stream is opened.
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			write(new DataOutputStream(buf), request);
			byte[] body = buf.toByteArray();
			conn.setRequestMethod(HttpConnection.POST);
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			conn.setRequestProperty("Content-Length", "" + body.length);
			out = conn.openDataOutputStream();
			out.write(body);
			out.close();
			// Nulled after closing so close() does not close it a second time.
			out = null;
			// Any other status leaves the response empty, and the state is set to 3 below.
			if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
				in = conn.openDataInputStream();
				Hashtable h = (Hashtable) read(in);
				// A reply that arrives after cancel is dropped, so the caller keeps the empty
				// table and state 3.
				if (!cancelled) {
					response = h;
					state = 2;
				}
			}
		} catch (Throwable t) {
		}
		close();
		if (state != 2) {
			state = 3;
		}
	}

	public Hashtable getResponse() {
		return response;
	}

	public void cancel() {
		cancelled = true;
		close();
		// A finished exchange keeps state 2; cancelling it only closes its resources.
		if (state != 2) {
			state = 3;
		}
	}

	private void close() {
		// Each close has its own try so one failure does not keep the others from closing.
		try {
			if (out != null) out.close();
		} catch (Exception e) {
		}
		try {
			if (in != null) in.close();
		} catch (Exception e) {
		}
		try {
			if (conn != null) conn.close();
		} catch (Exception e) {
		}
	}

	// codec tags; -1 for a type the codec cannot carry
	public static byte typeCode(Object o) {
		if (o instanceof Boolean) return 1;
		if (o instanceof Integer) return 2;
		if (o instanceof Hashtable) return 4;
		if (o instanceof Vector) return 5;
		if (o instanceof String) return 6;
		if (o instanceof Integer[]) return 8;
		if (o instanceof String[]) return 12;
		return -1;
	}

	/**
	 * Writes the tag byte, then the value: a boolean, a four-byte int, a UTF string (a two-byte
	 * length, then modified UTF-8), or for a container an int count and then its elements. A table
	 * holding key a with Integer 5 becomes 04, 00 00 00 01, 00 01 61, 02, 00 00 00 05.
	 */
	static void write(DataOutputStream out, Object o) throws IOException {
		int t = typeCode(o);
		// A null value fails here like any unsupported type, because instanceof is false for null.
		if (t < 0) {
			throw new IOException("type " + o);
		}
		out.writeByte(t);
		if (t == 1) {
			out.writeBoolean(((Boolean) o).booleanValue());
		} else if (t == 2) {
			out.writeInt(((Integer) o).intValue());
		} else if (t == 4) {
			Hashtable h = (Hashtable) o;
			out.writeInt(h.size());
			// Keys must be strings or the cast fails; entries go out in enumeration order, which
			// does not matter because read rebuilds a Hashtable.
			for (Enumeration e = h.keys(); e.hasMoreElements();) {
				String k = (String) e.nextElement();
				out.writeUTF(k);
				write(out, h.get(k));
			}
		} else if (t == 5) {
			Vector v = (Vector) o;
			out.writeInt(v.size());
			for (int i = 0; i < v.size(); i++) {
				write(out, v.elementAt(i));
			}
		} else if (t == 6) {
			out.writeUTF((String) o);
		} else if (t == 8) {
			Integer[] a = (Integer[]) o;
			out.writeInt(a.length);
			for (int i = 0; i < a.length; i++) {
				out.writeInt(a[i].intValue());
			}
		} else {
			String[] a = (String[]) o;
			out.writeInt(a.length);
			for (int i = 0; i < a.length; i++) {
				out.writeUTF(a[i]);
			}
		}
	}

	static Object read(DataInputStream in) throws IOException {
		// Scalars return at once; only the four container tags go on to read a count, and any
		// other tag is rejected.
		int t = in.readByte();
		if (t == 1) return new Boolean(in.readBoolean());
		if (t == 2) return new Integer(in.readInt());
		if (t == 6) return in.readUTF();
		if (t != 4 && t != 5 && t != 8 && t != 12) {
			throw new IOException("tag " + t);
		}
		// A count of zero or less gives an empty table or vector.
		int n = in.readInt();
		if (t == 4) {
			Hashtable h = new Hashtable();
			for (int i = 0; i < n; i++) {
				String k = in.readUTF();
				h.put(k, read(in));
			}
			return h;
		}
		if (t == 5) {
			Vector v = new Vector();
			for (int i = 0; i < n; i++) {
				v.addElement(read(in));
			}
			return v;
		}
		if (t == 8) {
			Integer[] a = new Integer[n];
			for (int i = 0; i < n; i++) {
				a[i] = new Integer(in.readInt());
			}
			return a;
		}
		String[] a = new String[n];
		for (int i = 0; i < n; i++) {
			a[i] = in.readUTF();
		}
		return a;
	}
}
