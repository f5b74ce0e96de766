/*
 * A FontStyle made from a font name, or from a Typeface with no name.
 */
package rs.lib.display.text;

import android.graphics.Typeface;

public class Font extends FontStyle {
	public Font(String name, float size) {
		super(name, size);
	}

	public Font(Typeface typeface, float size) {
		super(null, size);
		this.typeface = typeface;
	}
}
