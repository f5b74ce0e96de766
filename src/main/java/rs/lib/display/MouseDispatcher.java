package rs.lib.display;

import android.view.MotionEvent;

import java.util.ArrayList;

import rs.lib.gl.util.ClipRectUtils;

/**
 * Routes pointer events through the display tree. A press picks the topmost visible node that
 * hits the point (last child first); the gesture then stays with it until release. The event goes
 * to the onMotion of each interactive container from that node up to the stage, until one
 * consumes it.
 */
public class MouseDispatcher {
	private final Stage myStage;
	private DisplayObject myCaptured;
	private final PointD myTempGlobal = new PointD();
	private final PointD myTempLocal = new PointD();

	public MouseDispatcher(Stage stage) {
		myStage = stage;
	}

	public void dispatch(StagePointerEvent e, long timestamp) {
		if (e.action == MotionEvent.ACTION_DOWN) {
			myCaptured = findTarget(myStage, e.x, e.y);
		}
		DisplayObject target = myCaptured;
		if (e.action == MotionEvent.ACTION_UP || e.action == MotionEvent.ACTION_CANCEL) {
			myCaptured = null;
		}
		if (target == null || target.isDisposed()) return;

		// The path is taken first, so a listener that changes the tree does not change who is told.
		ArrayList<DisplayObjectContainer> path = new ArrayList<DisplayObjectContainer>();
		DisplayObject node = target;
		while (node != null) {
			if (node instanceof DisplayObjectContainer && ((DisplayObjectContainer) node).isInteractive()) {
				path.add((DisplayObjectContainer) node);
			}
			node = node.parent;
		}
		TouchEvent touch = new TouchEvent(e.action, e.x, e.y, timestamp);
		touch.setTarget(target);
		for (int i = 0; i < path.size(); i++) {
			DisplayObjectContainer c = path.get(i);
			if (c.isDisposed()) continue;
			touch.currentTarget = c;
			c.onMotion.dispatch(touch);
			if (touch.consumed) break;
		}
	}

	public DisplayObject getCaptured() {
		return myCaptured;
	}

	/**
	 * Topmost visible node under the stage point, or null.
	 */
	public DisplayObject findTarget(DisplayObject ob, float x, float y) {
		if (!ob.isVisible()) return null;
		if (ob instanceof DisplayObjectContainer) {
			DisplayObjectContainer c = (DisplayObjectContainer) ob;
			for (int i = c.children.size() - 1; i >= 0; i--) {
				DisplayObject found = findTarget(c.children.get(i), x, y);
				if (found != null) return found;
			}
		}
		if (ob == myStage || !ob.wantHitTest()) return null;
		myTempGlobal.set(x, y);
		ClipRectUtils.globalToLocal(ob, myTempGlobal, myTempLocal);
		return ob.hitTest(myTempLocal.x, myTempLocal.y) ? ob : null;
	}
}
