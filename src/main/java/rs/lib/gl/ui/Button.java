/*
 * Turns motion events into a pressed state and a click, and lays out its icon and label in
 * doLayout(), where it may also resize itself to fit them and pass colours and size to the skin.
 * Setters only store a value and invalidate, so layout runs on the next validate(). The label is
 * created on demand, and the skin is either the one passed in or a new ButtonSkin.
 */
package rs.lib.gl.ui;

import rs.lib.display.Image;
import rs.lib.display.TouchEvent;
import rs.lib.display.text.FontStyle;
import rs.lib.display.text.TextField;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.gl.display.Background;

/**
 * A pressable widget with an optional icon and label laid out in a row inside the paddings. A
 * release over the button sends onClick and then signal. Colour and skin styles name values of
 * the stage's Style.
 */
public class Button extends Widget {
	public static final int POSITION_LEFT = 0;
	public static final int POSITION_RIGHT = 1;

	public final Signal<Event> onClick = new Signal<Event>();
	public final Signal<Event> signal = new Signal<Event>();
	public boolean autoWidth = false;
	public boolean transparent = false;
	public float paddingLeft = 0;
	public float paddingRight = 0;
	public float paddingTop = 0;
	public float paddingBottom = 0;

	private HighlightSkin mySkin;
	private TextField myLabel;
	private Image myIcon;
	private int myIconPosition = POSITION_LEFT;
	private float mySpacing = 0;
	private float myMinHeight = 0;
	private float myIconWidth = Float.NaN;
	private float myIconHeight = Float.NaN;
	private String myColorStyle;
	private String mySkinStyle;
	private String myFadeProperty;
	private float myBackgroundAlpha = 1;
	private float myTextAlpha = 1;

	private final EventListener<Event> myMotionListener = e -> onTouch((TouchEvent) e);

	public Button() {
		this(null, null);
	}

	public Button(HighlightSkin skin) {
		this(skin, null);
	}

	public Button(HighlightSkin skin, TextField label) {
		super();
		mySkin = skin;
		myLabel = label;
		myInteractive = true;
		buttonMode = true;
		onMotion.add(myMotionListener);
		// Index 0 keeps the skin behind the label and any icon added later.
		if (mySkin != null) addChildAt(mySkin, 0);
		if (myLabel != null) addChild(myLabel);
	}

	@Override
	protected HighlightSkin createDefaultSkin() {
		return mySkin != null ? mySkin : new ButtonSkin();
	}

	@Override
	public ButtonSkin getDefaultSkin() {
		HighlightSkin skin = super.getDefaultSkin();
		// Null when the skin is not a ButtonSkin.
		return skin instanceof ButtonSkin ? (ButtonSkin) skin : null;
	}

	public HighlightSkin getSkin() {
		return mySkin != null ? mySkin : super.getDefaultSkin();
	}

	private void onTouch(TouchEvent e) {
		// A non-interactive button ignores every event, leaving its pressed state as it was.
		if (!isInteractive()) return;
		if (e.isDown()) {
			setPressed(true);
		} else if (e.isMove()) {
			// Dragging off the button releases it, and dragging back presses it again.
			setPressed(isHit());
		} else if (e.isUp()) {
			// A click needs the release over the button while it is still pressed; pressed is
			// cleared before the signals, so listeners see the button up.
			boolean hit = isHit() && isPressed();
			setPressed(false);
			if (hit) {
				e.consumed = true;
				onClick.dispatch(new Event("click"));
				signal.dispatch(new Event("click"));
			}
		}
	}

	public TextField getTextField() {
		if (myLabel == null) {
			// Off the stage the label gets a fixed fallback style, since the stage's font styles
			// are not reachable.
			FontStyle style = stage != null ? stage.getUiManager().fontStyles.getSmallStyle() : new FontStyle("button", 14);
			myLabel = new TextField(style);
			addChild(myLabel);
		}
		return myLabel;
	}

	public TextField getLabel() {
		return getTextField();
	}

	public TextField getLabelField() {
		return getTextField();
	}

	public void setText(String value) {
		getTextField().setText(value);
		invalidate();
	}

	public void setCaption(String value) {
		setText(value);
	}

	public void setIcon(Image icon) {
		if (myIcon == icon) return;
		// The old icon is removed only while it is still this button's child.
		if (myIcon != null && myIcon.parent == this) removeChild(myIcon);
		myIcon = icon;
		if (icon != null) addChild(icon);
		invalidate();
	}

	public Image getIcon() {
		return myIcon;
	}

	public void setIconPosition(int value) {
		myIconPosition = value;
		invalidate();
	}

	public void setIconWidth(float value) {
		myIconWidth = value;
		invalidate();
	}

	public void setIconHeight(float value) {
		myIconHeight = value;
		invalidate();
	}

	public void setSpacing(int value) {
		mySpacing = value;
		invalidate();
	}

	public void setMinHeight(int value) {
		myMinHeight = value;
		invalidate();
	}

	public void setHorizontalPadding(float value) {
		paddingLeft = value;
		paddingRight = value;
		invalidate();
	}

	public void setVerticalPadding(float value) {
		paddingTop = value;
		paddingBottom = value;
		invalidate();
	}

	public void setColorStyle(String value) {
		myColorStyle = value;
		invalidateAll();
	}

	public void setSkinStyle(String value) {
		mySkinStyle = value;
		invalidateAll();
	}

	public void setFadeProperty(String value) {
		myFadeProperty = value;
	}

	public String getFadeProperty() {
		return myFadeProperty;
	}

	public void setBackgroundAlpha(int value) {
		myBackgroundAlpha = value;
		invalidateAll();
	}

	/**
	 * Alpha of the box behind the label, where the label has one; the text itself stays opaque.
	 */
	public void setTextAlpha(int value) {
		myTextAlpha = value;
		invalidateAll();
	}

	/**
	 * Icon and label in a row (icon first unless placed right), centred across; with auto width
	 * or no width set the button takes the row's width.
	 */
	@Override
	protected void doLayout() {
		if (myIcon != null) {
			if (!Float.isNaN(myIconWidth)) myIcon.setWidth(myIconWidth);
			if (!Float.isNaN(myIconHeight)) myIcon.setHeight(myIconHeight);
		}
		float iconW = myIcon != null && myIcon.isVisible() ? myIcon.getWidth() : 0;
		float iconH = myIcon != null && myIcon.isVisible() ? myIcon.getHeight() : 0;
		boolean hasLabel = myLabel != null && myLabel.isVisible() && myLabel.getText().length() != 0;
		float labelW = hasLabel ? myLabel.getWidth() : 0;
		float labelH = hasLabel ? myLabel.getHeight() : 0;
		float gap = iconW > 0 && hasLabel ? mySpacing : 0;
		float contentW = iconW + gap + labelW;
		float contentH = Math.max(iconH, labelH);
		// Example: paddings of 10, a 24x24 icon, a 50x16 label and spacing 6 give contentW 24+6+50
		// = 80 and width 100. With no height yet, the height is 10+24+10 = 44, raised to
		// myMinHeight if that is larger.
		if (autoWidth || myWidth == 0 || !isSizeSet()) {
			float w = paddingLeft + contentW + paddingRight;
			float h = Math.max(myHeight == 0 ? paddingTop + contentH + paddingBottom : myHeight, myMinHeight);
			setSizeInternal(w, h, true);
			// setSizeInternal() calls invalidate(); clearing the flag stops the next validate()
			// from laying out again for a size this layout chose.
			myIsInvalid = false;
		} else if (myHeight < myMinHeight) {
			setSizeInternal(myWidth, myMinHeight, true);
			myIsInvalid = false;
		}
		float x = paddingLeft;
		boolean iconFirst = myIconPosition == POSITION_LEFT;
		if (iconFirst && iconW > 0) {
			myIcon.setX(x);
			// Items are centred vertically: with height 44 the 24-high icon sits at y 10 and the
			// 16-high label at y 14.
			myIcon.setY((myHeight - iconH) / 2);
			x += iconW + gap;
		}
		if (hasLabel) {
			myLabel.setX(x);
			myLabel.setY((myHeight - labelH) / 2);
			Background box = myLabel.getBackground();
			// The box is changed in place, so setBackground() is called again to apply the new
			// alpha; this is skipped when the alpha already matches.
			if (box != null && box.alpha != myTextAlpha) {
				box.alpha = myTextAlpha;
				myLabel.setBackground(box);
			}
			if (stage != null && myColorStyle != null) myLabel.setColor(stage.getStyle().getColor(myColorStyle));
			// The added gap matters only for an icon placed after the label, since gap is 0
			// without an icon.
			x += labelW + gap;
		}
		if (!iconFirst && iconW > 0) {
			myIcon.setX(x);
			myIcon.setY((myHeight - iconH) / 2);
		}
		HighlightSkin skin = getSkin();
		skin.transparent = transparent;
		if (stage != null && mySkinStyle != null) {
			// mySkinStyle only switches this on: colour and alpha come from the fixed
			// backgroundColor and backgroundAlpha keys, with the alpha scaled by
			// myBackgroundAlpha.
			skin.setBackgroundColor(stage.getStyle().getColor("backgroundColor"), stage.getStyle().getAlpha("backgroundAlpha") * myBackgroundAlpha);
		}
		skin.setSize(myWidth, myHeight);
		skin.validate();
		// Subclasses place extra content here, after the size and the skin are final.
		doContentLayout();
		actualWidth = myWidth;
	}

	protected void doContentLayout() {
	}
}
