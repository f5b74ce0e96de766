package rs.lib.gl.display;

import rs.lib.display.Stage;
import rs.lib.display.ClipRect;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * A sized container with deferred layout: size changes and invalidate() mark it, and doLayout()
 * runs on the next validate() (apply() and joining the stage validate too). Content visibility
 * and play state are forwarded to subclasses through doContentVisible() and doContentPlay().
 */
public class Container extends DisplayObjectContainer {
	protected float myWidth = 0;
	protected float myHeight = 0;
	protected boolean myIsInvalid = true;
	protected boolean myIsPlay = true;
	protected boolean myIsContentPlay = true;
	protected boolean myIsContentVisible = true;
	private boolean myIsClipToBounds = false;

	public final Signal<Event> onResize = new Signal<Event>();
	public final Signal<Event> onVisibleChange = new Signal<Event>();

	public Container() {
		super();
	}

	@Override
	public void dispose() {
		if (myIsDisposed) return;
		doBeforeChildrenDispose();
		super.dispose();
	}

	protected void doBeforeChildrenDispose() {
	}

	public void setSize(float width, float height) {
		setSizeInternal(width, height, true);
	}

	/**
	 * Returns whether the size changed; onResize is sent only when asked.
	 */
	protected boolean setSizeInternal(float width, float height, boolean notify) {
		if (myWidth == width && myHeight == height) return false;
		myWidth = width;
		myHeight = height;
		if (myIsClipToBounds) updateClipRect();
		invalidate();
		if (notify) onResize.dispatch(null);
		return true;
	}

	public void setWidth(float value) {
		setSize(value, myHeight);
	}

	public void setHeight(float value) {
		setSize(myWidth, value);
	}

	public float getWidth() {
		return myWidth;
	}

	public float getHeight() {
		return myHeight;
	}

	public void setBounds(float x, float y, float width, float height) {
		setX(x);
		setY(y);
		setSize(width, height);
	}

	public void invalidate() {
		myIsInvalid = true;
	}

	public boolean isInvalid() {
		return myIsInvalid;
	}

	public void validate() {
		if (!myIsInvalid || myIsDisposed) return;
		myIsInvalid = false;
		doLayout();
	}

	public void apply() {
		validate();
	}

	protected void doLayout() {
	}

	/**
	 * Laid out once the whole subtree is on the stage, so children lay out with their stage set.
	 */
	@Override
	protected void setStage(Stage value) {
		super.setStage(value);
		if (value != null && this.stage == value) {
			validate();
		}
	}

	public void setClipToBounds(boolean value) {
		if (myIsClipToBounds == value) return;
		myIsClipToBounds = value;
		if (value) updateClipRect();
		else setClipRect(null);
	}

	private void updateClipRect() {
		setClipRect(new ClipRect(0, 0, myWidth, myHeight));
	}

	@Override
	public void setVisible(boolean value) {
		if (isVisible() == value) return;
		super.setVisible(value);
		onVisibleChange.dispatch(null);
	}

	public void setContentVisible(boolean value) {
		if (myIsContentVisible == value) return;
		myIsContentVisible = value;
		doContentVisible(value);
		updateContentPlay();
	}

	public boolean isContentVisible() {
		return myIsContentVisible;
	}

	protected void doContentVisible(boolean value) {
	}

	/**
	 * Content plays only while play is on and the content is visible.
	 */
	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		updateContentPlay();
	}

	public boolean isPlay() {
		return myIsPlay;
	}

	protected void updateContentPlay() {
		boolean play = myIsPlay && myIsContentVisible;
		if (myIsContentPlay == play) return;
		myIsContentPlay = play;
		doContentPlay(play);
	}

	protected void doContentPlay(boolean value) {
	}

	@Override
	public boolean wantHitTest() {
		return myInteractive || super.wantHitTest();
	}

	/**
	 * Without a hit rect the container's own bounds are hit.
	 */
	@Override
	public boolean hitTest(float x, float y) {
		if (myHitRect != null) return myHitRect.contains(x, y);
		return x >= 0 && x < myWidth && y >= 0 && y < myHeight;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ", name=" + name + ", width=" + myWidth + ", height=" + myHeight;
	}
}
