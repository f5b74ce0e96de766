/*
 * A Control that shows the moment model's temperature in one title-styled text field and takes the
 * size of that text. It listens to the model and the unit system only while it is on stage. Each
 * change invalidates it so that doLayout rebuilds the text. setExpandable only switches whether it
 * takes input.
 */
package yo.lib.gl.ui;

import rs.lib.display.text.TextField;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.ui.Control;
import rs.lib.units.UnitSystemManager;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;

/**
 * The temperature of the shown moment, large; when expandable a tap opens the weather details.
 */
public class TemperatureIndicator extends Control {
	private final MomentModel myModel;
	private TextField myText;
	private boolean myIsExpandable = false;

	private EventListener<Event> onModelChange = event -> invalidateAll();
	// the change may be told on another thread
	private EventListener<Event> onUnitSystemChange = event -> getThreadController().callLater(() -> {
		invalidateAll();
		return null;
	});

	public TemperatureIndicator(MomentModel model) {
		myModel = model;
		name = "temperatureIndicator";
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		// The text field is made once, and later stage additions reuse it.
		if (myText == null) {
			myText = new TextField(stage.getUiManager().fontStyles.getTitleStyle());
			addChild(myText);
		}
		// Both listeners are removed again in doStageRemoved, so a detached indicator keeps no
		// subscriptions on the model or the unit system manager.
		myModel.onChange.add(onModelChange);
		UnitSystemManager.getInstance().changed.add(onUnitSystemChange);
		// It redraws at once because the model may have changed while it was off stage.
		invalidateAll();
	}

	@Override
	protected void doStageRemoved() {
		myModel.onChange.remove(onModelChange);
		UnitSystemManager.getInstance().changed.remove(onUnitSystemChange);
		super.doStageRemoved();
	}

	public void setExpandable(boolean value) {
		if (myIsExpandable == value) return;
		myIsExpandable = value;
		setInteractive(value);
	}

	public boolean isExpandable() {
		return myIsExpandable;
	}

	@Override
	protected void doLayout() {
		// Before the first stage addition there is no text to fill.
		if (myText == null) return;
		// a limited forecast (free edition) is not shown; live weather always is
		boolean known = myModel.weather != null && myModel.weather.temperature != null
			&& !Float.isNaN(myModel.weather.temperature.getValue())
			&& (!myModel.weather.getLimited() || myModel.moment.isLive());
		// "?" stands for a temperature that is missing, NaN or hidden.
		myText.setText(known ? WeatherUtil.formatTemperature(myModel.weather, true) : "?");
		// The control takes exactly the size of its text.
		setSizeInternal(myText.getWidth(), myText.getHeight(), false);
	}
}
