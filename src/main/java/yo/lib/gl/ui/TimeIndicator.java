/*
 * A layout panel with one title-styled text field showing the moment model's time, sized to its
 * text. It refreshes on each moment change while it is on stage. The static formatMoment also
 * labels the time in PhoneInspector's crumb row.
 */
package yo.lib.gl.ui;

import rs.lib.RsSystemContext;
import rs.lib.display.text.TextField;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.ui.LayoutPanel;
import rs.lib.locale.Platform;
import rs.lib.time.Moment;

import yo.lib.model.location.moment.MomentModel;

/**
 * The time of the shown moment, or "Now" while it is live.
 */
public class TimeIndicator extends LayoutPanel {
	private final MomentModel myModel;
	private TextField myText;

	private EventListener<Event> onMomentChange = event -> updateText();

	public TimeIndicator(MomentModel model) {
		myModel = model;
		name = "timeIndicator";
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		// The text field is made once and reused after later stage additions.
		if (myText == null) {
			myText = new TextField(stage.getUiManager().fontStyles.getTitleStyle());
			addChild(myText);
		}
		// The listener is removed in doStageRemoved, so only a staged indicator follows the
		// moment.
		myModel.moment.onChange.add(onMomentChange);
		updateText();
	}

	@Override
	protected void doStageRemoved() {
		myModel.moment.onChange.remove(onMomentChange);
		super.doStageRemoved();
	}

	public static String formatMoment(Moment moment) {
		if (moment.isLive()) return Platform.translate("Now");
		return RsSystemContext.getInstance().getTimeProvider().formatTime(moment.getLocalTime(), false, true);
	}

	private void updateText() {
		// Changes that arrive before the text exists are ignored; doStageAdded fills it.
		if (myText == null) return;
		myText.setText(formatMoment(myModel.moment));
		// The panel is resized each time, so a longer label grows it.
		setSize(myText.getWidth(), myText.getHeight());
	}
}
