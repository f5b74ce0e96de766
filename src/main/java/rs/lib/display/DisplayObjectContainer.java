/*
 * Keeps an ordered child list and keeps the children's cached world state consistent. Adding or
 * removing a child invalidates its world transform, alpha, visibility and clip rect, and the
 * overrides below repeat each invalidation and updateTransform on every child, so a change at one
 * node reaches its whole subtree. Stage membership is passed down the same way. The stage lazily
 * creates and holds the UI, style, metrics, render and sprite-tree services for every node on it.
 */
package rs.lib.display;

import java.util.ArrayList;

import android.content.res.Resources;

import rs.lib.color.ColorTransforms;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.gl.core.RenderContext;
import rs.lib.gl.spritetree.SpriteTreeManager;
import rs.lib.gl.ui.StageMetrics;
import rs.lib.gl.ui.Style;
import rs.lib.gl.ui.UiManager;

/**
 * A node with children. World transform, alpha, visibility and clip rect invalidations run down
 * the subtree; the stage is handed to children when the container joins or leaves it.
 */
public class DisplayObjectContainer extends DisplayObject {

	/**
	 * addChildAt and removeChild are what set parent and stage and invalidate cached world state,
	 * so the list is changed through them.
	 */
	public final ArrayList<DisplayObject> children = new ArrayList<DisplayObject>();

	/**
	 * Interactive containers receive touches of their subtree on onMotion.
	 */
	protected boolean myInteractive = false;

	public final Signal<Event> onMotion = new Signal<Event>();

	public final Signal<Event> onSizeChange = new Signal<Event>();

	private UiManager myUiManager;
	private Style myStyle;
	private StageMetrics myMetrics;
	private RenderContext myRenderContext;
	private SpriteTreeManager mySpriteTreeManager;

	public DisplayObjectContainer() {
		super();
	}

	/**
	 * Stage-wide services are kept by the stage and made on first use; a node off the stage has
	 * none.
	 */
	private DisplayObjectContainer getServiceHolder() {
		// Any node other than the stage uses its stage field, which is null while the node is off
		// the stage.
		return this instanceof Stage ? this : stage;
	}

	private static float density() {
		// Density is read from the system display metrics, not from an activity's resources.
		return Resources.getSystem().getDisplayMetrics().density;
	}

	public UiManager getUiManager() {
		DisplayObjectContainer h = getServiceHolder();
		if (h == null) return null;
		// The first call on a stage creates the instance, and later calls from any node on that
		// stage return the same one.
		if (h.myUiManager == null) h.myUiManager = new UiManager(density());
		return h.myUiManager;
	}

	public Style getStyle() {
		DisplayObjectContainer h = getServiceHolder();
		if (h == null) return null;
		if (h.myStyle == null) h.myStyle = new Style(density());
		return h.myStyle;
	}

	public StageMetrics getMetrics() {
		DisplayObjectContainer h = getServiceHolder();
		if (h == null) return null;
		if (h.myMetrics == null) h.myMetrics = new StageMetrics(density());
		return h.myMetrics;
	}

	public RenderContext getRenderContext() {
		DisplayObjectContainer h = getServiceHolder();
		if (h == null) return null;
		if (h.myRenderContext == null) h.myRenderContext = new RenderContext();
		return h.myRenderContext;
	}

	public SpriteTreeManager getSpriteTreeManager() {
		DisplayObjectContainer h = getServiceHolder();
		if (h == null) return null;
		if (h.mySpriteTreeManager == null) h.mySpriteTreeManager = new SpriteTreeManager();
		return h.mySpriteTreeManager;
	}

	/**
	 * Children are disposed after the container's own doDispose().
	 */
	@Override
	public void dispose() {
		if (myIsDisposed) return;
		super.dispose();
		// Walks backwards and re-checks the size, skipping indexes that no longer exist if the
		// list shrank during a child's dispose.
		for (int i = children.size() - 1; i >= 0; i--) {
			if (i >= children.size()) continue;
			children.get(i).dispose();
		}
	}

	public void addChild(DisplayObject child) {
		addChildAt(child, children.size());
	}

	/**
	 * A child that has a parent is taken from it first.
	 */
	public void addChildAt(DisplayObject child, int index) {
		if (child == null) throw new IllegalArgumentException("child is null, this.name=" + name);
		if (child == this) throw new IllegalArgumentException("can not add itself, name=" + name);
		// Taking the child from its old parent runs that parent's removeChild, including
		// setStage(null) and afterRemoved. Within one container, e.g. [a, b, c] with addChildAt(a,
		// 2), a is removed to give [b, c] and then appended, giving [b, c, a].
		if (child.parent != null) {
			child.parent.removeChild(child);
		}
		// An out-of-range index, e.g. -1, appends instead of throwing.
		if (index < 0 || index > children.size()) index = children.size();
		children.add(index, child);
		// Parent must be set before updateColorTransform, which reads the parent's composite
		// transform.
		child.parent = this;
		child.invalidateWorldTransform(true);
		child.invalidateWorldAlpha();
		child.invalidateWorldVisible();
		child.invalidateWorldClipRect();
		child.updateColorTransform();
		// The child joins the stage only if this container is on one, and afterAdded runs after
		// that.
		if (stage != null) {
			child.setStage(stage);
		}
		child.afterAdded();
	}

	public void removeChild(DisplayObject child) {
		int index = children.indexOf(child);
		// Removing a node that is not a child does nothing.
		if (index == -1) return;
		children.remove(index);
		child.parent = null;
		child.invalidateWorldTransform(true);
		child.invalidateWorldAlpha();
		child.invalidateWorldVisible();
		child.invalidateWorldClipRect();
		if (child.stage != null) {
			child.setStage(null);
		}
		child.afterRemoved();
	}

	public void removeChildren() {
		// Going from the end means each removal does not shift the indexes still to visit.
		for (int i = children.size() - 1; i >= 0; i--) {
			removeChild(children.get(i));
		}
	}

	public DisplayObject getChildAt(int index) {
		return children.get(index);
	}

	public int getChildIndex(DisplayObject child) {
		return children.indexOf(child);
	}

	public DisplayObject getChildByName(String name) {
		int n = children.size();
		for (int i = 0; i < n; i++) {
			DisplayObject child = children.get(i);
			// A null name argument throws NullPointerException, and children whose name is null
			// never match.
			if (name.equals(child.name)) return child;
		}
		return null;
	}

	public void setInteractive(boolean value) {
		myInteractive = value;
	}

	public boolean isInteractive() {
		return myInteractive;
	}

	@Override
	protected void setStage(Stage value) {
		// When joining, the container takes the stage before its children; when leaving, the
		// children clear theirs first. Either way a node is never on a stage its parent is not on.
		if (value != null) {
			super.setStage(value);
			for (int i = 0; i < children.size(); i++) {
				children.get(i).setStage(value);
			}
		} else {
			for (int i = 0; i < children.size(); i++) {
				children.get(i).setStage(null);
			}
			super.setStage(null);
		}
	}

	@Override
	protected void updateTransform() {
		super.updateTransform();
		int n = children.size();
		for (int i = 0; i < n; i++) {
			children.get(i).updateTransform();
		}
	}

	@Override
	protected void invalidateWorldTransform(boolean hard) {
		super.invalidateWorldTransform(hard);
		int n = children.size();
		for (int i = 0; i < n; i++) {
			children.get(i).invalidateWorldTransform(hard);
		}
	}

	@Override
	protected void invalidateWorldAlpha() {
		super.invalidateWorldAlpha();
		int n = children.size();
		for (int i = 0; i < n; i++) {
			children.get(i).invalidateWorldAlpha();
		}
	}

	@Override
	protected void invalidateWorldVisible() {
		super.invalidateWorldVisible();
		int n = children.size();
		for (int i = 0; i < n; i++) {
			children.get(i).invalidateWorldVisible();
		}
	}

	@Override
	protected void invalidateWorldClipRect() {
		super.invalidateWorldClipRect();
		int n = children.size();
		for (int i = 0; i < n; i++) {
			children.get(i).invalidateWorldClipRect();
		}
	}

	/**
	 * The composite transform is this node's transform followed by the parent's composite one;
	 * children are updated after it.
	 */
	@Override
	public void updateColorTransform() {
		float[] parentTransform = parent != null ? parent.getCompositeColorTransform() : null;
		// With neither transform the composite is null; with one, it is a copy of that one; with
		// both, own then parent. e.g. own multiplier 0.5 and offset 0.1 with parent multiplier 0.5
		// and offset 0.2 give multiplier 0.25 and offset 0.1 * 0.5 + 0.2 = 0.25.
		if (myColorTransform == null && parentTransform == null) {
			myCompositeColorTransform = null;
		} else if (parentTransform == null) {
			if (myCompositeColorTransform == null) myCompositeColorTransform = ColorTransforms.create();
			ColorTransforms.copy(myColorTransform, myCompositeColorTransform);
		} else if (myColorTransform == null) {
			if (myCompositeColorTransform == null) myCompositeColorTransform = ColorTransforms.create();
			ColorTransforms.copy(parentTransform, myCompositeColorTransform);
		} else {
			if (myCompositeColorTransform == null) myCompositeColorTransform = ColorTransforms.create();
			ColorTransforms.combine(myColorTransform, parentTransform, myCompositeColorTransform);
		}
		myColorTransformInvalid = false;
		// Children are updated after this node's composite is final, because each one reads it as
		// its parent transform.
		int n = children.size();
		for (int i = 0; i < n; i++) {
			children.get(i).updateColorTransform();
		}
	}
}
