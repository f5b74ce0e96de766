/*
 * Static helpers shared across the library: null-safe equality, parsing with fallback values,
 * stack trace text, stream reading and great-circle distance. It also holds assertions gated by
 * Logger flags, and thread checks that go through the RsSystemContext dispatcher.
 */
package rs.lib.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import rs.lib.RsSystemContext;

public class Utils {

	public static String currentTimeHex() {
		String s = Long.toHexString(System.currentTimeMillis());
		return s;
	}

	static public boolean equal(Object o1, Object o2) {
		// Two nulls are equal; a single null is not.
		if (o1 == null)
			return o1 == o2;
		if (o2 == null)
			return false;

		return o1.equals(o2);
	}

	static public float parseFloatOrNaN(String s) {
		if (s == null)
			return Float.NaN;

		try {
			return Float.parseFloat(s);
		} catch (NumberFormatException e) {
			return Float.NaN;
		}
	}

	static public int parseIntOrZero(String s) {
		// Null, empty and unparsable input all give 0, so "12a" yields 0 and cannot be told apart
		// from "0".
		int i = 0;

		if (s == null || "".equals(s))
			return i;

		try {
			i = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			i = 0;
		}

		return i;
	}

	static public String currentStackTrace() {
		return stackTraceToString(new Exception());
	}

	static public String stackTraceToString(Throwable e) {
		return stackTraceToString(e, false);
	}

	static public String stackTraceToString(Throwable e, boolean recurse) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		String result = sw.toString();

		if (recurse && e.getCause() != null) {
			// Each cause's trace is appended after ", cause..." until getCause returns null.
			result += ", cause...\n" + stackTraceToString(e.getCause(), recurse);
		}

		return result;
	}

	static public String formatStack(Throwable e) {
		if (e == null) {
			return null;
		}
		return stackTraceToString(e);
	}

	/**
	 * Throws when not called on the main thread.
	 */
	public static void checkMainThread() {
		RsSystemContext.getInstance().checkMainThread();
	}

	static public String readStreamAsString(InputStream is) {
		// The caller keeps ownership of the stream, which is read to the end but not closed. Bytes
		// are decoded as UTF-8, and an IOException returns null.
		try {
			// Reads until the end of the stream.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] readBytes = new byte[4096]; // read the content into here
			int n;
			while ((n = is.read(readBytes)) != -1) {
				out.write(readBytes, 0, n);
			}
			String text = out.toString("UTF-8");
			return text;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
		int r = 6371; // avg radius Earth km
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		// Haversine formula on a sphere of radius 6371 km: two points one degree of latitude apart
		// on the same meridian come out near 111195 m.
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLng / 2) * Math.sin(dLng / 2);
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double d = r * c;

		return d * 1000; // meters
	}

	public static int floorPowerOfTwo(int n) {
		// Zero and negative input give 1; otherwise the result is the largest power of two not
		// above n, so 5 gives 4.
		if (n <= 0) {
			return 1;
		} else {
			return (int) Math.pow(2D, Math.floor(Math.log(n) / Math.log(2D)));
		}
	}

	public static void assertNull(Object o, String message) {
		// These assertions throw only when Logger.isAssertEnabled is set and do nothing otherwise.
		if (o != null && rs.lib.Logger.isAssertEnabled) {
			throw new RuntimeException(message);
		}
	}

	public static void assertNotNull(Object o, String message) {
		if (o == null && rs.lib.Logger.isAssertEnabled) {
			throw new RuntimeException(message);
		}
	}

	public static void assertTrue(boolean v, String message) {
		if (v == false && rs.lib.Logger.isAssertEnabled) {
			throw new RuntimeException(message);
		}
	}

	public static void assertFalse(boolean v, String message) {
		if (v == true && rs.lib.Logger.isDebug) {
			throw new RuntimeException(message);
		}
	}

	public static void assertEquals(int expected, int v) {
		if (expected != v && rs.lib.Logger.isAssertEnabled) {
			throw new RuntimeException(String.format("Excepted %d but was %d", expected, v));
		}
	}

	public static void assertNotWorkerThread() {
		// Throws when the dispatcher reports stopped.
		if (RsSystemContext.getInstance().dispatcher.isStopped()) {
			throw new RuntimeException("Not worker thread");
		}
	}

	static public void flushWorkerQueue() {
		// Only checks the dispatcher thread through assertThread.
		RsSystemContext.getInstance().dispatcher.assertThread();
	}

	public static boolean containsString(String[] a, String s) {
		if (a.length == 0)
			return false;

		for (String e : a) {
			// Elements must be non-null, since each one is the receiver of equals; a null s
			// matches nothing.
			if (e.equals(s))
				return true;
		}

		return false;
	}

	@SuppressWarnings("finally")
	public static String formatStackTrace(StackTraceElement[] st) {
		String s = "";
		try {
			s = "";
			// A null array gives an empty string; otherwise each element's toString is followed by
			// a newline.
			if (st == null) {
				s = "";
				return s;
			}

			StringBuilder builder = new StringBuilder();
			int l = st.length;
			for (int i = 0; i < l; i++) {
				StackTraceElement s1 = st[i];

				builder.append(s1);
				builder.append("\n");
			}
			s = builder.toString();
		} finally {
			return s;
		}
	}

	public static int compare(float f1, float f2) {
		int r = 0;
		// NaN compares as neither less nor greater, so any comparison involving NaN returns 0.
		if (f1 < f2) {
			r = -1;
		} else if (f1 > f2) {
			r = 1;
		}

		return r;
	}

}
