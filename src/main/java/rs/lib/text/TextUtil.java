/*
 * Turns a boolean into the text "true" or "false".
 */
package rs.lib.text;

public class TextUtil {

	public static String formatBoolean(boolean b) {
		return b ? "true" : "false";
	}
}
