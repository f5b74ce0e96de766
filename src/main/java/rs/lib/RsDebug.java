package rs.lib;

import android.util.Log;

/**
 * Short logging helpers over {@link Logger}.
 */
public class RsDebug extends Logger {
	/**
	 * Makes cached downloads expire soon, to test re-downloading.
	 */
	public static boolean useShortExpiry = false;

	public static void error(String msg) {
		logSevere(msg);
	}

	public static void warning(String msg) {
		Log.w("YoPrint", msg);
	}

	public static void trace(String msg) {
		if (traceLogging || traceEnabled) {
			logDebug(msg);
		}
	}
}
