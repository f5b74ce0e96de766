package rs.lib;

/**
 * Debug logging for scene parts; the messages go to {@link Logger}.
 */
public class RsDebug {
	/**
	 * Downloaded files expire after hours instead of weeks, to test purging.
	 */
	public static boolean useShortExpiry = false;

	public static void log(String msg) {
		Logger.logDebug(msg);
	}

	public static void trace(String msg) {
		if (Logger.traceLogging) {
			Logger.logDebug(msg);
		}
	}

	public static void warning(String msg) {
		Logger.logWithTag("warning", msg);
	}

	public static void error(String msg) {
		Logger.logSevere(msg);
	}
}
