package rs.lib.util;

public class StringUtil {

	/**
	 * Joins the parts two by two (a label and its value) with ", " between the pairs:
	 * concat("a=", "1", "b=", "2") is "a=1, b=2".
	 */
	public static String concat(String... parts) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < parts.length; i += 2) {
			if (i > 0) b.append(", ");
			b.append(parts[i]);
			if (i + 1 < parts.length) b.append(parts[i + 1]);
		}
		return b.toString();
	}
}
