package rs.lib.gl.ui.layout;

import rs.lib.display.DisplayObject;
import rs.lib.display.Image;
import rs.lib.display.text.TextField;
import rs.lib.gl.display.Container;
import rs.lib.gl.ui.Control;
import rs.lib.gl.util.ClipRectUtils;

/**
 * Places the visible children of a container; apply() returns the size they take.
 */
public abstract class Layout {
	public float padding = 0;

	public void setPadding(int value) {
		padding = value;
	}

	/**
	 * result[0] and result[1] receive the width and height used, padding included.
	 */
	public abstract void apply(Container target, float[] result);

	public static float widthOf(DisplayObject ob) {
		if (ob instanceof Control) ((Control) ob).validate();
		if (ob instanceof Container) return ((Container) ob).getWidth() * Math.abs(ob.getScaleX());
		if (ob instanceof Image) return ((Image) ob).getWidth();
		if (ob instanceof TextField) return ((TextField) ob).getWidth();
		return ClipRectUtils.getWidth(ob);
	}

	public static float heightOf(DisplayObject ob) {
		if (ob instanceof Container) return ((Container) ob).getHeight() * Math.abs(ob.getScaleY());
		if (ob instanceof Image) return ((Image) ob).getHeight();
		if (ob instanceof TextField) return ((TextField) ob).getHeight();
		return ClipRectUtils.getHeight(ob);
	}
}
