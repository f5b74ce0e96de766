package rs.lib.display.text;

/**
 * Font, size and colour of a text field; a preset hands out copies with getFormat().
 */
public class TextFormat {
	public FontStyle font;
	public float fontSize;
	public int color = 0xFFFFFF;

	public TextFormat(FontStyle font) {
		this.font = font;
		fontSize = font.size;
		color = font.color;
	}

	public TextFormat getFormat() {
		TextFormat f = new TextFormat(font);
		f.fontSize = fontSize;
		f.color = color;
		return f;
	}

	public FontStyle toFontStyle() {
		FontStyle s = font.copy();
		s.size = fontSize;
		s.color = color;
		return s;
	}
}
