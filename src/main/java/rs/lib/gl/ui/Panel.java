package rs.lib.gl.ui;

/**
 * A pressable HUD panel around a layout container; it fades towards a target alpha (hidden at 0),
 * and stays faded out while a HUD read conflict is set.
 */
public abstract class Panel extends Widget {
	protected PressableSkin mySkin;
	private final LayoutContainer myLayoutContent;
	private float myTargetAlpha = 1;
	private boolean myHudReadConflict = false;

	public Panel(LayoutContainer content) {
		super(content);
		myLayoutContent = content;
		myLayoutContent.setAutoSize(true);
		mySkin = new PressableSkin();
		mySkin.name = "skin";
		addChildAt(mySkin, 0);
		myInteractive = true;
	}

	@Override
	public LayoutContainer getContent() {
		return myLayoutContent;
	}

	@Override
	public void setPressed(boolean value) {
		super.setPressed(value);
		mySkin.setPressed(value);
	}

	public void setTargetAlpha(float value) {
		myTargetAlpha = value;
		updateAlpha();
		setVisible(value != 0);
	}

	public void setHudReadConflict(boolean value) {
		myHudReadConflict = value;
		updateAlpha();
	}

	private void updateAlpha() {
		setAlpha(myHudReadConflict ? 0 : myTargetAlpha);
	}

	@Override
	protected void doLayout() {
		myLayoutContent.validate();
		setSizeInternal(myLayoutContent.getWidth(), myLayoutContent.getHeight(), true);
		myIsInvalid = false;
		mySkin.setSize(myWidth, myHeight);
		mySkin.validate();
	}
}
