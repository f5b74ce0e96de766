/*
 * Reads DOM element attributes, turning a missing element or an empty attribute into null, and a
 * float attribute into NaN when it is absent or can't be parsed.
 */
package rs.lib.xml;

import org.w3c.dom.Element;

import rs.lib.Logger;
import rs.lib.util.StringUtils;

public class XmlUtils {
	public static final String getAttributeOrNull(Element elementNode, String attributeName) {
		String result = null;
		if (elementNode != null) {
			result = elementNode.getAttribute(attributeName);
		}
		// DOM getAttribute gives an empty string for an absent attribute, so absent and empty both
		// end up as null here.
		if (result != null && result.length() == 0) result = null;
		return result;
	}
	
	public static String booleanToString(boolean value) {
		return StringUtils.booleanToString(value);
	}
	

	public static final float getFloatOrNaN(Element node, String attributeName) {
		String value = getAttributeOrNull(node, attributeName);
		float result = Float.NaN;
		try {
			// Unparsable text such as "abc" is logged and leaves the result at NaN.
			if (node != null && value != null) result = Float.parseFloat(value);
		}
		catch (NumberFormatException e) {
			Logger.logSevere("XMLUtil.getNumber(), error parsing integer: " + e.getMessage());
		}
		return result;
	}
	
}
