package rs.lib.display.text;

import android.graphics.Paint;

import java.util.ArrayList;

/**
 * Lines of a text broken at spaces to fit a width, with the measured size.
 */
public class TextLayout {
	public final ArrayList<String> lines = new ArrayList<String>();
	public float width;
	public float height;
	public float lineHeight;
	private float myFirstBaseline;

	/**
	 * maxWidth NaN means one line per paragraph; maxLines 0 means no limit.
	 */
	public static TextLayout create(String text, Paint paint, float maxWidth, int maxLines) {
		TextLayout layout = new TextLayout();
		Paint.FontMetrics fm = paint.getFontMetrics();
		layout.lineHeight = fm.descent - fm.ascent;
		if (layout.lineHeight <= 0) layout.lineHeight = paint.getTextSize();
		layout.myFirstBaseline = -fm.ascent > 0 ? -fm.ascent : paint.getTextSize();
		if (text == null) text = "";
		for (String paragraph : text.split("\n", -1)) {
			if (Float.isNaN(maxWidth)) {
				layout.lines.add(paragraph);
				continue;
			}
			String line = "";
			for (String word : paragraph.split(" ", -1)) {
				String candidate = line.length() == 0 ? word : line + " " + word;
				if (line.length() != 0 && paint.measureText(candidate) > maxWidth) {
					layout.lines.add(line);
					line = word;
				} else {
					line = candidate;
				}
			}
			layout.lines.add(line);
		}
		if (maxLines > 0 && layout.lines.size() > maxLines) {
			while (layout.lines.size() > maxLines) layout.lines.remove(layout.lines.size() - 1);
		}
		for (String line : layout.lines) {
			layout.width = Math.max(layout.width, paint.measureText(line));
		}
		layout.height = layout.lineHeight * layout.lines.size();
		return layout;
	}

	/**
	 * Distance from the top to the first line's baseline, in whole pixels.
	 */
	public int getFirstBaseline() {
		return Math.round(myFirstBaseline);
	}
}
