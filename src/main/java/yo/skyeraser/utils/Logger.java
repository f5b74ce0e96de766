/*
 * Forwards to rs.lib.Logger: log and debug go to its debug, info to its w, and error and logError
 * format the message here and pass it, prefixed with the tag, to logSevere.
 */
package yo.skyeraser.utils;

/**
 * The photo editor's log: tagged, formatted lines through the app's log.
 */
public class Logger {
	public static void log(String tag, String format, Object... args) {
		debug(tag, format, args);
	}

	public static void debug(String tag, String format, Object... args) {
		rs.lib.Logger.debug(tag, format, args);
	}

	public static void info(String tag, String format, Object... args) {
		rs.lib.Logger.w(tag, format, args);
	}

	public static void error(String tag, String format, Object... args) {
		rs.lib.Logger.logSevere(tag + ": " + format(format, args));
	}

	public static void logError(String tag, String format, Object... args) {
		error(tag, format, args);
	}

	private static String format(String format, Object... args) {
		// String.format runs only when there are args, so a message with a literal % and no args
		// passes unchanged.
		return args == null || args.length == 0 ? format : String.format(format, args);
	}
}
