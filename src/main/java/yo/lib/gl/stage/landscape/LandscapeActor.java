/*
 * Actor tied to a landscape view that follows the stage model's play state and ticker while it is
 * on stage. doAdded copies the current play flag, subscribes to play changes and takes the model's
 * ticker; doRemoved stops play and undoes both. The play listener ignores events after disposal.
 * When the stage or model is missing and strict checks are on, both the listener and getWeather
 * throw a diagnostic exception.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.Logger;
import rs.lib.display.DisplayObject;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.actor.Actor;

import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.weather.model.MomentWeather;

public class LandscapeActor extends Actor {
	protected LandscapeView myLandscapeView;
	private EventListener<Event> onStagePlayChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event value) {
			// Events that arrive after disposal are ignored.
			if (!LandscapeActor.this.isDisposed()) {
				// Without a stage the play state cannot be read; strict checks throw a diagnostic
				// message, otherwise the event is dropped.
				if (LandscapeActor.this.myLandscapeView.getYoStage() == null) {
					if (Logger.strictChecks) {
						throw new RuntimeException(
								"myLandscape.getYoStage() is null, myLandscape.isInitialised()=" +
										LandscapeActor.this.myLandscapeView.getLandscape().isInitialised() +
										", landscape=" + LandscapeActor.this.myLandscapeView.getLandscape() +
										", this=" + this +
										", name=" + LandscapeActor.this.name);
					}
					return;
				}
				if (LandscapeActor.this.myLandscapeView.getStageModel() == null && Logger.strictChecks) {
					String text = "myLandscape.getStageModel() is null, myLandscape.isInitialised()=" + LandscapeActor.this.myLandscapeView.getLandscape().isInitialised();
					if (LandscapeActor.this.myLandscapeView.getYoStage() != null) {
						text = text + ", yostage.isDisposed()=" + LandscapeActor.this.myLandscapeView.getYoStage().isDisposed();
					}
					throw new RuntimeException(text);
				}
				// Copies the model's current play flag instead of reading it from the event.
				LandscapeActor.this.setPlay(LandscapeActor.this.myLandscapeView.getStageModel().isPlay());
			}
		}
	};

	public LandscapeActor(LandscapeView landscapeView, DisplayObject dob) {
		super(dob);
		setLandscapeView(landscapeView);
	}

	public void setLandscapeView(LandscapeView landscapeView) {
		if (this.myLandscapeView != landscapeView) {
			// Only the reference changes; existing play subscriptions stay on the model reached
			// when the actor was added.
			this.myLandscapeView = landscapeView;
		}
	}

	public LandscapeView getLandscapeView() {
		return this.myLandscapeView;
	}

	public YoStageModel getStageModel() {
		return this.myLandscapeView.getStageModel();
	}

	public float getVectorScale() {
		return this.myLandscapeView.getVectorScale();
	}

	@Override
	protected void doAdded() {
		super.doAdded();
		// With no view, adding the actor neither changes play nor subscribes.
		if (this.myLandscapeView != null) {
			YoStageModel model = this.myLandscapeView.getStageModel();
			setPlay(model.isPlay());
			model.onPlayChange.add(this.onStagePlayChange);
			setTicker(model.ticker);
		}
	}

	@Override
	protected void doRemoved() {
		if (this.myLandscapeView != null) {
			// Play is stopped before unsubscribing, so the actor does not keep running off stage.
			setPlay(false);
			YoStageModel model = this.myLandscapeView.getStageModel();
			model.onPlayChange.remove(this.onStagePlayChange);
			setTicker(null);
		}
		super.doRemoved();
	}

	public MomentWeather getWeather() {
		// Returns null without a view. With a view but no stage model, it throws under strict
		// checks and otherwise returns null.
		if (this.myLandscapeView == null) {
			return null;
		}
		if (this.myLandscapeView.getStageModel() != null) {
			return this.myLandscapeView.getStageModel().getWeather();
		}
		if (Logger.strictChecks) {
			throw new RuntimeException(
					"myLandscape.getStageModel() == null, Actor.isDisposed()=" + isDisposed() +
							", myLandscape.isDisposed()=" + this.myLandscapeView.getLandscape().isDisposed() +
							", myLandscape.isInitialised()=" + this.myLandscapeView.getLandscape().isInitialised());
		}
		return null;
	}
}
