package yo.lib.gl.ui.inspector;

import rs.lib.gl.ui.Control;

import yo.lib.gl.ui.TemperatureIndicator;

/**
 * A folder on the screen: closed it shows the temperature indicator, open the full weather
 * details (the inspector). Its height follows what it shows.
 */
public class InspectorFolder extends Control {
	private final Inspector myFullView;
	private final TemperatureIndicator myIndicator;
	private boolean myIsOpen = false;
	private int myStageHorizontalMargin = 0;
	private boolean myWasRotated = false;

	public InspectorFolder(Inspector fullView, TemperatureIndicator indicator) {
		myFullView = fullView;
		myIndicator = indicator;
		name = "inspectorFolder";
		addChild(indicator);
		addChild(fullView);
		fullView.setVisible(false);
	}

	public Inspector getFullView() {
		return myFullView;
	}

	public TemperatureIndicator getIndicator() {
		return myIndicator;
	}

	public boolean isOpen() {
		return myIsOpen;
	}

	public void setOpen(boolean value) {
		if (myIsOpen == value) return;
		myIsOpen = value;
		myFullView.setVisible(value);
		myIndicator.setVisible(!value);
		if (value) myFullView.apply();
		invalidateAll();
	}

	public void setStageHorizontalMargin(int value) {
		if (myStageHorizontalMargin == value) return;
		myStageHorizontalMargin = value;
		invalidateAll();
	}

	/**
	 * The screen turned: an open folder closes, as its layout no longer fits.
	 */
	public void wasRotated() {
		myWasRotated = true;
		setOpen(false);
	}

	public boolean consumeRotated() {
		boolean value = myWasRotated;
		myWasRotated = false;
		return value;
	}

	@Override
	protected void doLayout() {
		float margin = myStageHorizontalMargin;
		myIndicator.setX(margin);
		myIndicator.validate();
		myFullView.setX(margin);
		myFullView.setWidth(Math.max(0, getWidth() - 2 * margin));
		myFullView.validate();
		float height = myIsOpen ? myFullView.getHeight() : myIndicator.getHeight();
		setSizeInternal(getWidth(), height, false);
	}
}
