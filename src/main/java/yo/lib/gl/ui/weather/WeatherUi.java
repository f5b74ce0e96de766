/*
 * Holds weather display options and formats parameter error text; apply() dispatches onChange so
 * listeners can reread the options.
 */
package yo.lib.gl.ui.weather;

import rs.lib.event.Signal;

public class WeatherUi {

	public static final String LINE_SPACE = "  ";

	public WeatherUi() {
	}
	
	/**
	 * Returns null for a null message and "field:  ?" for "notProvided"; otherwise returns the
	 * bare field id.
	 */
	public String formatErrorText(String fieldId, String message) {
		if (message == null) return null;
		if ("notProvided".equals(message)) {
			String fieldText = fieldId;
			fieldText += ":" + LINE_SPACE + "?";
			return fieldText;
		}
		return fieldId;
	}

	public Signal onChange = new Signal<>();
	public boolean showNotProvidedParams = true;
	public boolean highlightPwsParams = true;

	/**
	 * Only "notProvided" parameters can be skipped, when showNotProvidedParams is false.
	 */
	public boolean skip(String kind) {
		if ("notProvided".equals(kind)) {
			return !showNotProvidedParams;
		}
		return false;
	}
	
	public void apply() {
		onChange.dispatch(null);
	}
	
	public void dispose () {
		
	}

}
