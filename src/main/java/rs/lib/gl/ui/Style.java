/*
 * Keeps HUD colours and alphas in maps keyed by name and seeded with defaults. Unknown names
 * return white or full opacity. Each set dispatches onChange with a null payload, even when the
 * value does not change. The text format is sized by the given scale, and a single focus manager
 * is shared by every holder of this style.
 */
package rs.lib.gl.ui;

import java.util.HashMap;

import rs.lib.display.text.FontStyle;
import rs.lib.display.text.TextFormat;
import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * Colours and alphas of the HUD by name, its scale, text format and focus manager; onChange is
 * sent when a value changes.
 */
public class Style {
	public float scale;
	public TextFormat textFormat;
	public final Signal<Event> onChange = new Signal<Event>();
	private final HashMap<String, Integer> myColors = new HashMap<String, Integer>();
	private final HashMap<String, Float> myAlphas = new HashMap<String, Float>();
	private final FocusManager myFocusManager = new FocusManager();

	public Style(float scale) {
		this.scale = scale;
		// A scale of 2 gives a font size of 28.
		textFormat = new TextFormat(new FontStyle("hud", 14 * scale));
		myColors.put("color", 0xFFFFFF);
		myColors.put("backgroundColor", 0x000000);
		myAlphas.put("alpha", 1f);
		myAlphas.put("backgroundAlpha", 0.4f);
	}

	public int getColor(String name) {
		Integer v = myColors.get(name);
		return v == null ? 0xFFFFFF : v;
	}

	public float getAlpha(String name) {
		Float v = myAlphas.get(name);
		return v == null ? 1 : v;
	}

	public void setColor(String name, int value) {
		myColors.put(name, value);
		onChange.dispatch(null);
	}

	public void setAlpha(String name, float value) {
		myAlphas.put(name, value);
		onChange.dispatch(null);
	}

	public FocusManager getFocusManager() {
		return myFocusManager;
	}

	/**
	 * Holds the widget that has the key focus.
	 */
	public static class FocusManager {
		private Control myFocused;

		public void setFocused(Control control) {
			if (myFocused == control) return;
			// The new control is stored before the old one is told, so getFocused already returns
			// the new owner while both setFocused calls run; null only clears the focus.
			Control old = myFocused;
			myFocused = control;
			if (old != null) old.setFocused(false);
			if (control != null) control.setFocused(true);
		}

		public Control getFocused() {
			return myFocused;
		}

		public void clearFocus() {
			setFocused(null);
		}
	}
}
