/*
 * Maps points and rects through an object's world transform, read as a row-major 2x3 affine
 * matrix, and measures display subtrees by merging child bounds recursively. Sizes go through
 * getBounds, which gives null for an empty subtree, and the width and height helpers turn that
 * into 0. findByPath walks named children, and addOrRemoveChild brings membership in line with a
 * flag.
 */
package rs.lib.gl.util;

import rs.lib.display.ClipRect;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Image;
import rs.lib.display.PointD;

/**
 * Geometry helpers over the display tree: rects and points between local and stage space, sizes
 * and lookup by path.
 */
public class ClipRectUtils {

	/**
	 * Maps a rect given in the object's local space to stage space; the result is the bounding box
	 * of the four mapped corners.
	 */
	public static ClipRect clipRect(DisplayObject ob, ClipRect local, ClipRect out) {
		// m[0], m[1] and m[2] give x', and m[3], m[4] and m[5] give y', with the translation in
		// m[2] and m[5].
		float[] m = ob.getWorldTransform();
		float x0 = local.x, y0 = local.y, x1 = local.x + local.width, y1 = local.y + local.height;
		// All four corners are mapped because a rotation or a negative scale can move any corner
		// to an extreme.
		float ax = m[0] * x0 + m[1] * y0 + m[2], ay = m[3] * x0 + m[4] * y0 + m[5];
		float bx = m[0] * x1 + m[1] * y0 + m[2], by = m[3] * x1 + m[4] * y0 + m[5];
		float cx = m[0] * x1 + m[1] * y1 + m[2], cy = m[3] * x1 + m[4] * y1 + m[5];
		float dx = m[0] * x0 + m[1] * y1 + m[2], dy = m[3] * x0 + m[4] * y1 + m[5];
		float l = Math.min(Math.min(ax, bx), Math.min(cx, dx));
		float t = Math.min(Math.min(ay, by), Math.min(cy, dy));
		float r = Math.max(Math.max(ax, bx), Math.max(cx, dx));
		float b = Math.max(Math.max(ay, by), Math.max(cy, dy));
		// A null out gets a fresh rect; otherwise out is filled and returned.
		if (out == null) out = new ClipRect();
		out.x = l;
		out.y = t;
		out.width = r - l;
		out.height = b - t;
		return out;
	}

	public static PointD localToGlobal(DisplayObject ob, PointD local) {
		return localToGlobal(ob, local, new PointD());
	}

	public static PointD localToGlobal(DisplayObject ob, PointD local, PointD out) {
		float[] m = ob.getWorldTransform();
		float x = local.x;
		float y = local.y;
		if (out == null) out = new PointD();
		out.set(m[0] * x + m[1] * y + m[2], m[3] * x + m[4] * y + m[5]);
		return out;
	}

	public static PointD transform(DisplayObject ob, PointD local, PointD out) {
		return localToGlobal(ob, local, out);
	}

	public static PointD globalToLocal(DisplayObject ob, PointD global) {
		return globalToLocal(ob, global, new PointD());
	}

	/**
	 * A transform that collapses the plane (zero scale) maps every point to 0, 0.
	 */
	public static PointD globalToLocal(DisplayObject ob, PointD global, PointD out) {
		float[] m = ob.getWorldTransform();
		// Inverts the transform by taking off the translation and applying the inverse of the 2x2
		// part. Example: scale 2 and offset 10 give det 4, and global x 30 maps to (2*20)/4 = 10.
		float det = m[0] * m[4] - m[1] * m[3];
		float gx = global.x - m[2];
		float gy = global.y - m[5];
		if (out == null) out = new PointD();
		if (det == 0) {
			out.set(0, 0);
			return out;
		}
		out.set((m[4] * gx - m[1] * gy) / det, (-m[3] * gx + m[0] * gy) / det);
		return out;
	}

	public static float getWidth(DisplayObject ob) {
		ClipRect r = getBounds(ob);
		// A null bounds result, from an empty subtree, reads as width 0.
		return r == null ? 0 : r.width;
	}

	public static float getHeight(DisplayObject ob) {
		ClipRect r = getBounds(ob);
		return r == null ? 0 : r.height;
	}

	public static void getSize(DisplayObject ob, PointD out) {
		ClipRect r = getBounds(ob);
		// out must not be null, since both branches fill it.
		if (r == null) out.set(0, 0);
		else out.set(r.width, r.height);
	}

	/**
	 * Bounds in the object's parent space (own scale applied, position not), or null for an empty
	 * subtree.
	 */
	public static ClipRect getBounds(DisplayObject ob) {
		// An Image is measured by its own width and height from the origin.
		if (ob instanceof Image) {
			Image image = (Image) ob;
			return new ClipRect(0, 0, image.getWidth(), image.getHeight());
		}
		// Any other non-container has no measurable extent.
		if (!(ob instanceof DisplayObjectContainer)) return null;
		DisplayObjectContainer c = (DisplayObjectContainer) ob;
		ClipRect result = null;
		for (int i = 0; i < c.children.size(); i++) {
			DisplayObject child = c.children.get(i);
			ClipRect r = getBounds(child);
			if (r == null) continue;
			// The child's pivot offset, scaled by its scale, is taken off its position; the
			// child's own bounds already include its scale.
			float l = child.getX() - child.getPivotX() * child.getScaleX();
			float t = child.getY() - child.getPivotY() * child.getScaleY();
			if (result == null) {
				result = new ClipRect(l, t, r.width, r.height);
			} else {
				float right = Math.max(result.x + result.width, l + r.width);
				float bottom = Math.max(result.y + result.height, t + r.height);
				result.x = Math.min(result.x, l);
				result.y = Math.min(result.y, t);
				result.width = right - result.x;
				result.height = bottom - result.y;
			}
		}
		if (result == null) return null;
		// Absolute scale keeps the size positive when the object is mirrored.
		result.width *= Math.abs(ob.getScaleX());
		result.height *= Math.abs(ob.getScaleY());
		return result;
	}

	/**
	 * Path segments are child names separated by "/"; a missing segment gives null.
	 */
	public static DisplayObject findByPath(DisplayObjectContainer root, String path) {
		String[] names = path.split("/");
		DisplayObject current = root;
		for (String name : names) {
			// Empty segments from leading, trailing or doubled slashes are skipped, so an empty
			// path returns root.
			if (name.length() == 0) continue;
			if (!(current instanceof DisplayObjectContainer)) return null;
			current = ((DisplayObjectContainer) current).getChildByName(name);
			if (current == null) return null;
		}
		return current;
	}

	public static void addOrRemoveChild(DisplayObjectContainer container, DisplayObject child, boolean add) {
		// Membership is judged by the parent link, so nothing happens when the child is already
		// where the flag puts it.
		boolean isChild = child.parent == container;
		if (add && !isChild) container.addChild(child);
		else if (!add && isChild) container.removeChild(child);
	}
}
