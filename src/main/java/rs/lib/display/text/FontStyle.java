package rs.lib.display.text;

import android.graphics.Typeface;

/**
 * Typeface, size in pixels and default colour of drawn text.
 */
public class FontStyle {
	public String name;
	public float size;
	public int color = 0xFFFFFF;
	public Typeface typeface = Typeface.DEFAULT;

	public FontStyle(String name, float size) {
		this.name = name;
		this.size = size;
	}

	public FontStyle copy() {
		FontStyle s = new FontStyle(name, size);
		s.color = color;
		s.typeface = typeface;
		return s;
	}
}
