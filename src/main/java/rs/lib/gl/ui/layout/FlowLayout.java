/*
 * Places the visible children in rows within the container width, moving a child to the next row
 * when it would pass the right padding, and reports the widest row and the total height.
 */
package rs.lib.gl.ui.layout;

import rs.lib.display.DisplayObject;
import rs.lib.gl.display.Container;

/**
 * Children left to right, wrapping to a new line when the container width is used up.
 */
public class FlowLayout extends Layout {
	public float gap = 0;

	public void setGap(int value) {
		gap = value;
	}

	@Override
	public void apply(Container target, float[] result) {
		float maxWidth = target.getWidth();
		float x = padding;
		float y = padding;
		float lineHeight = 0;
		float usedWidth = 0;
		for (int i = 0; i < target.children.size(); i++) {
			DisplayObject child = target.children.get(i);
			if (!child.isVisible()) continue;
			float w = widthOf(child);
			float h = heightOf(child);
			// A child never wraps at the start of a row, so one wider than the container sits
			// alone; a container width of 0 turns wrapping off.
			if (x > padding && maxWidth > 0 && x + w + padding > maxWidth) {
				x = padding;
				y += lineHeight + gap;
				lineHeight = 0;
			}
			child.setX(x);
			child.setY(y);
			x += w + gap;
			usedWidth = Math.max(usedWidth, x - gap + padding);
			lineHeight = Math.max(lineHeight, h);
		}
		result[0] = usedWidth;
		result[1] = y + lineHeight + padding;
	}
}
