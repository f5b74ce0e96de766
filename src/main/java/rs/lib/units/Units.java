/*
 * Resolves a unit id to the short suffix shown after a number. Map values are either literal
 * degree strings or translation keys. getPostfix passes any map hit through Platform.translate,
 * while getPostfixKey returns the raw entry.
 */
package rs.lib.units;

import java.util.HashMap;

import rs.lib.Logger;

public class Units {
	
	private static HashMap<String, String> postfixes;
	
	public static String getPostfix(String unitId) {
		String string = (String)getPostfixes().get(unitId);
		if (string != null) {
			return rs.lib.locale.Platform.translate(string);
		}
		if (unitId.equals("in")) {
			return "\"";
		}
		if (unitId.equals("c")) {
			return "°C";
		}
		if (unitId.equals("f")) {
			return "°F";
		}
		// An unknown id is logged and yields an empty suffix, so the number is shown bare.
		Logger.logSevere("Units.getPostfix(), postix not found, unitId=" + unitId);
		return "";
	}
	
	public static String getPostfixKey(String unitId) {
		// Returns null for ids not in the map.
		return (String)getPostfixes().get(unitId);
	}
	
	private static HashMap<String, String> getPostfixes() {
		// Built on first use and reused after that.
		if (postfixes == null) {
			HashMap<String, String> p = new HashMap<String, String>();
			postfixes = p;
			p.put("c", "°C");
			p.put("f", "°F");
			p.put("mm", "id_unit_short_millimetres");
			p.put("cm", "id_unit_short_centimetres");
			p.put("m", "id_unit_short_metres");
			p.put("km", "id_unit_short_kilometres");
			p.put("foot", "id_unit_short_feet");
			p.put("mile", "id_unit_short_miles");
			p.put("mph", "id_unit_short_miles_per_hour");
			p.put("kph", "id_unit_short_kilometres_per_hour");
			p.put("mps", "id_unit_short_metres_per_second");
			p.put("knot", "id_unit_short_knots");
			p.put("beaufort", "id_unit_short_beaufort");
			p.put("mbar", "id_unit_short_millibar");
			p.put("kpa", "id_unit_short_kilopascal");
			p.put("hpa", "id_unit_short_hectopascal");
			p.put("in", "id_unit_short_inches");
		}
		return postfixes;
	}
}
