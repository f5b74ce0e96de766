/*
 * Shows a text on a coloured background as a bubble beside a target rect. setOpen(true) makes the
 * bubble visible, records the open time, hooks a frame listener on the stage's ticker and lays the
 * bubble out. The frame listener and an up touch on the bubble both close it through
 * setOpen(false), which unhooks the ticker and dispatches onClose. doInit creates the background
 * and the text field, so setters called before init only store values, and doInit then uses them.
 */
package rs.lib.gl.ui;

import android.os.SystemClock;

import rs.lib.display.ClipRect;
import rs.lib.display.ColoredMesh;
import rs.lib.display.TouchEvent;
import rs.lib.display.text.FontStyle;
import rs.lib.display.text.TextField;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;

/**
 * A bubble with a text placed under (or, without room, above) a target rect. It closes when
 * tapped or after its duration; onClose is sent once per opening.
 */
public class HintBubble extends Sprite {
	public static final int TYPE_TOOLTIP = 0;
	public static final int TYPE_CALLOUT = 1;

	public final Signal<Event> onClose = new Signal<Event>();
	/**
	 * Set when the last close came from a touch release; it is reset on each opening.
	 */
	public boolean wasTapped = false;

	private int myType = TYPE_TOOLTIP;
	private float myMargin = 0;
	private long myDuration = 0;
	private String myText = "";
	private FontStyle myTextStyle = new FontStyle("hint", 14);
	private ClipRect myTargetRect;
	private boolean myIsOpen = false;
	private long myOpenTime;
	private TextField myTextField;
	private ColoredMesh myBackground;

	private final EventListener<Event> myMotionListener = e -> {
		TouchEvent t = (TouchEvent) e;
		// Only a release closes the bubble, and that event is marked consumed.
		if (t.isUp()) {
			wasTapped = true;
			t.consumed = true;
			setOpen(false);
		}
	};

	private final EventListener<Event> myFrameListener = e -> {
		// A duration of zero or less keeps the bubble open until it is tapped or closed by a call.
		if (myIsOpen && myDuration > 0 && SystemClock.uptimeMillis() - myOpenTime >= myDuration) {
			setOpen(false);
		}
	};

	public HintBubble() {
		super();
		myInteractive = true;
		onMotion.add(myMotionListener);
		setVisible(false);
	}

	@Override
	protected void doInit() {
		myBackground = new ColoredMesh();
		myBackground.setColor(0x222222);
		addChild(myBackground);
		myTextField = new TextField(myTextStyle);
		myTextField.setText(myText);
		addChild(myTextField);
	}

	public void setType(int value) {
		myType = value;
	}

	public void setMargin(int value) {
		myMargin = value;
		invalidate();
	}

	public void setDuration(long ms) {
		myDuration = ms;
	}

	public void setText(String value) {
		myText = value;
		if (myTextField != null) myTextField.setText(value);
		invalidate();
	}

	public void setTextStyle(FontStyle value) {
		myTextStyle = value;
		if (myTextField != null) myTextField.style = value;
		invalidate();
	}

	public void setTargetRect(ClipRect rect) {
		myTargetRect = rect;
		invalidate();
		validate();
	}

	public boolean isOpen() {
		return myIsOpen;
	}

	public void setOpen(boolean value) {
		if (myIsOpen == value) return;
		myIsOpen = value;
		setVisible(value);
		if (value) {
			wasTapped = false;
			myOpenTime = SystemClock.uptimeMillis();
			// The timeout is hooked only if the bubble is already on a stage; opened off stage,
			// this opening has no duration timeout.
			if (stage != null) stage.getFrameTicker().onTick.add(myFrameListener);
			invalidate();
			validate();
		} else {
			if (stage != null && stage.getFrameTicker() != null) stage.getFrameTicker().onTick.remove(myFrameListener);
			onClose.dispatch(new Event("close"));
		}
	}

	@Override
	protected void doStageRemoved() {
		if (stage.getFrameTicker() != null) stage.getFrameTicker().onTick.remove(myFrameListener);
	}

	@Override
	protected void doDispose() {
		if (stage != null && stage.getFrameTicker() != null) stage.getFrameTicker().onTick.remove(myFrameListener);
	}

	@Override
	protected void doLayout() {
		// There is nothing to measure before doInit has created the text field.
		if (myTextField == null) return;
		// The bubble is the text plus 8 on each side: a text 100 by 20 gives a bubble 116 by 36.
		float pad = 8;
		float w = myTextField.getWidth() + 2 * pad;
		float h = myTextField.getHeight() + 2 * pad;
		myTextField.setX(pad);
		myTextField.setY(pad);
		myBackground.setSize(w, h);
		setSizeInternal(w, h, false);
		myIsInvalid = false;
		if (myTargetRect != null) {
			// Centred horizontally on the target: a rect at x 50 that is 40 wide, with a bubble
			// 116 wide, gives x = 12.
			setX(myTargetRect.x + myTargetRect.width / 2 - w / 2);
			float below = myTargetRect.y + myTargetRect.height + myMargin;
			// The bubble goes below unless the parent is a container whose height its bottom edge
			// would pass. A callout always goes above the rect, ending at margin above its top.
			boolean fitsBelow = parent == null || !(parent instanceof rs.lib.gl.display.Container)
				|| below + h <= ((rs.lib.gl.display.Container) parent).getHeight();
			setY(myType == TYPE_TOOLTIP && fitsBelow ? below : myTargetRect.y - myMargin - h);
		}
	}
}
