package yo.lib.model.weather.model.part;

import yo.lib.model.yodata.YoNumber;

/**
 * Pressure in mbar, {"value"}.
 */
public class Pressure extends YoNumber {
	public void setContent(Pressure p) {
		setNumber(p);
	}
}
