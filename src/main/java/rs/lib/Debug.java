package rs.lib;

/**
 * Debug switches and logging for model code; the logging goes to {@link Logger}.
 */
public class Debug {
	public static boolean isDebug = false;
	public static boolean isVerbose = false;

	public static void logDebug(String msg) {
		Logger.logDebug(msg);
	}

	public static void logFormatted(String tag, String format, Object... args) {
		Logger.logFormatted(tag, format, args);
	}

	public static void logSevere(String msg) {
		Logger.logSevere(msg);
	}

	public static void logException(Exception e) {
		Logger.logException(e);
	}

	public static void logAnalyticsEvent(String action, String label) {
		Logger.logAnalyticsEvent(action, label);
	}

	public static void analyticsAssert2(String action) {
		Logger.analyticsAssert2(action);
	}

	public static String getLogBuffer() {
		return Logger.getLogBuffer();
	}
}
