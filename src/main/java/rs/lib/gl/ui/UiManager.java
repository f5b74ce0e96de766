package rs.lib.gl.ui;

import java.util.HashMap;

import rs.lib.display.text.Font;
import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * Interface scale and named theme values of one stage. Changing a value sends onChange.
 */
public class UiManager {
	public float density;
	public float dpiScale;
	public float vectorScale;
	public FontStyles fontStyles;
	public Theme theme;
	public final Signal<Event> onChange = new Signal<Event>();

	private final HashMap<String, Integer> myColors = new HashMap<String, Integer>();
	private final HashMap<String, Float> myFloats = new HashMap<String, Float>();
	private final HashMap<String, Integer> myInts = new HashMap<String, Integer>();
	private ScreenStyles myStyles;

	public UiManager(float density) {
		this.density = density;
		dpiScale = density;
		vectorScale = density;
		fontStyles = new FontStyles(density);
		theme = new Theme(new Font("default", 14 * density));
		myStyles = new ScreenStyles(density, fontStyles);
		myColors.put("focusColor", 0x33B5E5);
		myColors.put("minorColor", 0xAAAAAA);
		myFloats.put("alpha", 1f);
	}

	/**
	 * With the font styles set last (a screen may set its own in place of the first ones).
	 */
	public ScreenStyles getStyles() {
		myStyles.fontStyles = fontStyles;
		return myStyles;
	}

	/**
	 * An unknown colour is white.
	 */
	public int getColor(String name) {
		Integer v = myColors.get(name);
		return v == null ? 0xFFFFFF : v;
	}

	public float getFloat(String name) {
		Float v = myFloats.get(name);
		return v == null ? 0 : v;
	}

	public int getInt(String name) {
		Integer v = myInts.get(name);
		return v == null ? 0 : v;
	}

	public void setColor(String name, int value) {
		myColors.put(name, value);
		onChange.dispatch(null);
	}

	public void setFloat(String name, float value) {
		myFloats.put(name, value);
		onChange.dispatch(null);
	}

	public void setInt(String name, int value) {
		myInts.put(name, value);
		onChange.dispatch(null);
	}
}
