/*
 * Null-aware string equality, and a throwable's printed stack trace as one string.
 */
package rs.lib.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class RsUtil {

	public static boolean equal(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static String stackTraceToString(Throwable t) {
		// A null throwable gives the text "null".
		if (t == null) return "null";
		StringWriter w = new StringWriter();
		t.printStackTrace(new PrintWriter(w));
		return w.toString();
	}
}
