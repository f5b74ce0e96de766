package rs.lib.gl.ui;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.KeyEvent;
import rs.lib.display.PointD;
import rs.lib.display.TouchEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.display.Container;
import rs.lib.gl.ui.skin.PaddingSkin;
import rs.lib.gl.util.ClipRectUtils;

/**
 * An interactive control with a content group and a highlight skin. It follows its own touches,
 * so isHit() tells whether the pointer is still over it; minTouchWidth and minTouchHeight enlarge
 * the hit area around small widgets.
 */
public class Widget extends Sprite {
	public float minTouchWidth = 0;
	public float minTouchHeight = 0;
	public float actualWidth = 0;
	public boolean supportsRtl = false;

	protected Group myContent;
	protected HighlightSkin myDefaultSkin;
	protected boolean myIsPressed = false;
	private float myMinWidth = 0;
	private final PointD myLastTouch = new PointD();
	private boolean myHasTouch = false;
	private boolean mySizeIsSet = false;

	private final EventListener<Event> myTouchTracker = e -> {
		TouchEvent t = (TouchEvent) e;
		myLastTouch.set(t.x, t.y);
		myHasTouch = true;
	};

	public Widget() {
		this(null);
	}

	public Widget(Group content) {
		super();
		onMotion.add(myTouchTracker);
		myContent = content;
		if (myContent != null) addChild(myContent);
	}

	public Group getContent() {
		if (myContent == null) {
			myContent = new Group(new PaddingSkin());
			addChild(myContent);
		}
		return myContent;
	}

	public HighlightSkin getDefaultSkin() {
		if (myDefaultSkin == null) {
			myDefaultSkin = createDefaultSkin();
			addChildAt(myDefaultSkin, 0);
		}
		return myDefaultSkin;
	}

	protected HighlightSkin createDefaultSkin() {
		return new HighlightSkin();
	}

	public void setPressed(boolean value) {
		if (myIsPressed == value) return;
		myIsPressed = value;
		if (myDefaultSkin != null) myDefaultSkin.setPressed(value);
		invalidate();
	}

	public boolean isPressed() {
		return myIsPressed;
	}

	/**
	 * Whether the last touch point (press, move or release) is inside the widget's touch area.
	 */
	public boolean isHit() {
		if (!myHasTouch) return false;
		PointD local = ClipRectUtils.globalToLocal(this, myLastTouch);
		float extraX = Math.max(0, (minTouchWidth - myWidth) / 2);
		float extraY = Math.max(0, (minTouchHeight - myHeight) / 2);
		return local.x >= -extraX && local.x < myWidth + extraX && local.y >= -extraY && local.y < myHeight + extraY;
	}

	@Override
	public boolean hitTest(float x, float y) {
		float extraX = Math.max(0, (minTouchWidth - myWidth) / 2);
		float extraY = Math.max(0, (minTouchHeight - myHeight) / 2);
		return x >= -extraX && x < myWidth + extraX && y >= -extraY && y < myHeight + extraY;
	}

	public void setMinWidth(float value) {
		myMinWidth = value;
		invalidate();
	}

	public float getMinWidth() {
		return myMinWidth;
	}

	@Override
	public void setSize(float width, float height) {
		mySizeIsSet = true;
		super.setSize(width, height);
	}

	/**
	 * Whether a size was given; without one, the widget takes its content's size.
	 */
	protected boolean isSizeSet() {
		return mySizeIsSet;
	}

	/**
	 * Without a size of its own, a change inside the content (a new caption) lays the widget out
	 * again; the widget is validated before its children.
	 */
	@Override
	public void validate() {
		if (!mySizeIsSet && myContent != null && isInvalid(myContent)) invalidate();
		super.validate();
	}

	private static boolean isInvalid(DisplayObject ob) {
		if (!ob.isVisible()) return false;
		if (ob instanceof Container && ((Container) ob).isInvalid()) return true;
		if (ob instanceof DisplayObjectContainer) {
			for (DisplayObject child : ((DisplayObjectContainer) ob).children) {
				if (isInvalid(child)) return true;
			}
		}
		return false;
	}

	@Override
	protected void doLayout() {
		if (myContent != null) {
			myContent.setSize(myWidth, myHeight);
			if (!mySizeIsSet) myContent.invalidate();
			myContent.validate();
			// a new size asks the layouts above to place the widget again
			if (!mySizeIsSet && setSizeInternal(myContent.getWidth(), myContent.getHeight(), true)) {
				for (DisplayObjectContainer p = parent; p != null; p = p.parent) {
					if (p instanceof Container) ((Container) p).invalidate();
				}
			}
			myIsInvalid = false;
		}
		if (myDefaultSkin != null) myDefaultSkin.setSize(myWidth, myHeight);
		actualWidth = Math.max(myWidth, myMinWidth);
	}

	/**
	 * Keys reach the focused widget here; doKeyAction() gets the confirm keys.
	 */
	public void handleKeyEvent(KeyEvent e) {
		doKeyEvent(e);
		if (e.consumed) return;
		int code = e.getNativeEvent().getKeyCode();
		if (code == android.view.KeyEvent.KEYCODE_DPAD_CENTER || code == android.view.KeyEvent.KEYCODE_ENTER) {
			doKeyAction(e);
		}
	}

	protected void doKeyEvent(KeyEvent e) {
	}

	protected void doKeyAction(KeyEvent e) {
	}

	protected void doAfterChildrenAdded() {
	}
}
