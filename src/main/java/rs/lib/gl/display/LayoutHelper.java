/*
 * Runs one x tween on a control at a time. start() cancels the previous tween and, for sliding in,
 * places the control off the left edge at minus its width. It then tweens x to 0 or to minus its
 * width over a duration of 300.
 */
package rs.lib.gl.display;

import rs.lib.animation.Animation;
import rs.lib.animation.Tween;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.gl.ui.Control;

/**
 * Slides a control into its container (direction 1) or out of it to the left (direction 2); it
 * is added before sliding in and removed after sliding out.
 */
public class LayoutHelper {
	public static final int DIRECTION_IN = 1;
	public static final int DIRECTION_OUT = 2;

	private final Control mySprite;
	private DisplayObjectContainer myContainer;
	private int myDirection = DIRECTION_IN;
	private Tween myTween;

	public LayoutHelper(Control sprite) {
		mySprite = sprite;
	}

	public void setContainer(DisplayObjectContainer container) {
		myContainer = container;
	}

	public void setDirection(int value) {
		myDirection = value;
	}

	public boolean isRunning() {
		return myTween != null && myTween.isRunning();
	}

	public void cancel() {
		if (myTween != null) {
			myTween.cancel();
			myTween = null;
		}
	}

	public void start() {
		cancel();
		// Only sliding in adds the control, and only if it is not already a child; with no
		// container the tween still runs on the current parent.
		if (myContainer != null && myDirection == DIRECTION_IN && mySprite.parent != myContainer) {
			myContainer.addChild(mySprite);
		}
		float width = mySprite.getWidth();
		if (myDirection == DIRECTION_IN) mySprite.setX(-width);
		myTween = Tween.to(mySprite, "x");
		myTween.setDuration(300);
		myTween.setTargets(myDirection == DIRECTION_IN ? 0 : -width);
		myTween.addListener(new Animation.Listener() {
			@Override
			public void onEnd(Animation animation) {
				// myDirection is read when the tween ends, so a change made during the run decides
				// whether the control is removed.
				if (myDirection == DIRECTION_OUT && mySprite.parent != null) {
					mySprite.parent.removeChild(mySprite);
				}
			}
		});
		myTween.start();
	}
}
