/*
 * Stacks the visible children along one axis with a fixed gap and reports the extent along the
 * axis and the largest cross size, both with padding.
 */
package rs.lib.gl.ui.layout;

import rs.lib.display.DisplayObject;
import rs.lib.gl.display.Container;

/**
 * Children one after another along an axis (0 - horizontal, 1 - vertical), gap apart.
 */
public class RowLayout extends Layout {
	public static final int AXIS_HORIZONTAL = 0;
	public static final int AXIS_VERTICAL = 1;

	public int axis = AXIS_HORIZONTAL;
	public float gap = 0;

	public void setAxis(int value) {
		axis = value;
	}

	public void setGap(float value) {
		gap = value;
	}

	@Override
	public void apply(Container target, float[] result) {
		float along = padding;
		float across = 0;
		boolean first = true;
		for (int i = 0; i < target.children.size(); i++) {
			DisplayObject child = target.children.get(i);
			// Children whose name starts with "skin", such as a skin background mesh, are neither
			// placed nor measured.
			if (!child.isVisible() || child.name != null && child.name.startsWith("skin")) continue;
			if (!first) along += gap;
			first = false;
			float w = widthOf(child);
			float h = heightOf(child);
			if (axis == AXIS_HORIZONTAL) {
				child.setX(along);
				child.setY(padding);
				along += w;
				across = Math.max(across, h);
			} else {
				child.setX(padding);
				child.setY(along);
				along += h;
				across = Math.max(across, w);
			}
		}
		// Example: horizontal, padding 4, gap 2, widths 10 and 20, heights 5 and 8 gives
		// 4+10+2+20+4 = 40 wide and 8+2*4 = 16 high.
		along += padding;
		across += 2 * padding;
		result[0] = axis == AXIS_HORIZONTAL ? along : across;
		result[1] = axis == AXIS_HORIZONTAL ? across : along;
	}
}
