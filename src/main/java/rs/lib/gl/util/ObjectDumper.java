/*
 * Builds one line per display node, depth-first with each parent before its children, indented by
 * two spaces per level and listing class, name, position, visibility, alpha and disposal.
 */
package rs.lib.gl.util;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

/**
 * Text dump of a display subtree for logs, one node per line, indented by depth.
 */
public class ObjectDumper {

	public static String dump(Object ob) {
		StringBuilder sb = new StringBuilder();
		// Anything that is not a display object is appended in its string form, so null gives
		// "null".
		if (ob instanceof DisplayObject) dumpNode((DisplayObject) ob, sb, 0);
		else sb.append(ob);
		return sb.toString();
	}

	private static void dumpNode(DisplayObject ob, StringBuilder sb, int depth) {
		for (int i = 0; i < depth; i++) sb.append("  ");
		sb.append(ob.getClass().getSimpleName())
			.append(" name=").append(ob.name)
			.append(", x=").append(ob.getX())
			.append(", y=").append(ob.getY())
			.append(", visible=").append(ob.isVisible())
			.append(", alpha=").append(ob.getAlpha())
			.append(", disposed=").append(ob.isDisposed())
			.append("\n");
		if (ob instanceof DisplayObjectContainer) {
			DisplayObjectContainer c = (DisplayObjectContainer) ob;
			for (int i = 0; i < c.children.size(); i++) {
				dumpNode(c.children.get(i), sb, depth + 1);
			}
		}
	}
}
