/*
 * Manages a "LIVE" button that slides horizontally between a visible and a hidden x position.
 * Visibility is recomputed on every moment change and is true only when the moment is not in the
 * past, content is not blocked and the controller mode is not 2. Locale changes are posted to the
 * controller's thread controller to re-translate the label. Pressing the button resets the screen
 * layers and content controller. createLiveButton must run before changes can move the button;
 * until then updateVisibility only invalidates the controller. dispose removes every listener it
 * added.
 */
package yo.app.location.header;

import kotlin.Unit;
import rs.lib.DeviceMetrics;
import rs.lib.animation.Animation;
import rs.lib.animation.Tween;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.ui.Button;
import rs.lib.locale.Platform;

public class LiveButtonHelper {
	private ScreenController controller;
	private EventListener momentListener;
	private EventListener stageListener;
	private EventListener buttonListener;
	private Button liveButton;
	private Tween visibilityTween;
	private int visibleX = 0;
	private int hiddenX = 0;
	private boolean liveVisible;
	/**
	 * NaN never equals any value, so the first animateX call always goes through.
	 */
	private float currentX = Float.NaN;
	/**
	 * One-shot flag that makes the next visibility change apply instantly instead of sliding.
	 */
	private boolean skipAnimation;
	private boolean interactive = true;

	public LiveButtonHelper(ScreenController controller) {
		momentListener = (EventListener<Event>) (e)->{onMomentChanged(e);};
		
		stageListener = new EventListener() {
			@Override
			public void onEvent(Object e) {
				onStageChanged((Event) e);
			}


			public void onStageChanged(Event e) {
				LiveButtonHelper.this.controller.getThreadController().post(() -> refreshLiveText());
			}



			private Unit refreshLiveText() {
				updateLiveText();
				return null;
			}
		};

		buttonListener = new EventListener() {
			@Override
			public void onEvent(Object e) {
				onButtonEvent((Event) e);
			}

			public void onButtonEvent(Event e) {
				LiveButtonHelper.this.controller.getApp().getView().screen.getLayers().reset();
				LiveButtonHelper.this.controller.getApp().getContentController().reset();
				
				// On a watch the focus would stay on the pressed button, so it is moved to the
				// location button.
				if (DeviceMetrics.isWatch && LiveButtonHelper.this.liveButton.isFocused()) {
					LiveButtonHelper.this.controller.getHeaderPanel().getLocationButton().setFocused(true);
				}
			}
		};

		this.controller = controller;

		controller.getApp().getModel().getLocationInfo().moment.onChange.add(momentListener);
		Platform.onLocaleChange.add(stageListener);
	}

	public void dispose() {
		if (liveButton != null) liveButton.signal.remove(buttonListener);
		controller.getApp().getModel().getLocationInfo().moment.onChange.remove(momentListener);
		Platform.onLocaleChange.remove(stageListener);
	}

	public Button createLiveButton() {
		float scale = controller.stage.getStyle().scale;
		liveButton = new Button();
		liveButton.setVisible(false);
		liveButton.name = "yo-live-button";
		liveButton.autoWidth = true;
		liveButton.init();
		liveButton.setCaption(controller.getLiveCaption());
		liveButton.signal.add(buttonListener);
		liveButton.setInteractive(interactive);
		liveButton.getLabel().setText(Platform.translate("LIVE"));
		return liveButton;
	}

	/**
	 * The flag stays set until a visibility change actually happens, so an unchanged state keeps
	 * the skip pending for the next change.
	 */
	public void deferUpdate() {
		skipAnimation = true;
		updateVisibility();
	}

	private void onMomentChanged(Event e) {
		updateVisibility();
	}

	private void updateLiveText() {
		getLiveButton().getLabel().setText(Platform.translate("LIVE"));
		getLiveButton().invalidate();
	}

	public void updateVisibility() {
		if (liveButton == null) {
			controller.invalidate();
			return;
		}

		boolean visible = !controller.getApp().getModel().getLocationInfo().moment.isPast() && !controller.getApp().getContentController().isBlocked() && controller.getMode() != 2;
		// Without a change nothing moves and the controller is not invalidated.
		if (liveVisible == visible) {
			return;
		}

		liveVisible = visible;
		controller.invalidate();

		if (skipAnimation) {
			liveButton.setVisible(visible);
			skipAnimation = false;
			return;
		}

		if (visible) {
			liveButton.setFocusable(true);
			// Sliding in happens only while the button is attached; hiding always slides.
			if (liveButton.parent != null) {
				animateX(visibleX);
			}
		} else {
			liveButton.setFocusable(false);
			animateX(hiddenX);
		}
	}

	public Button getLiveButton() {
		return liveButton;
	}

	private void animateX(float value) {
		// A repeated target is ignored, so redundant setVisibleX or setHiddenX calls do not
		// restart the tween.
		if (currentX == value) return;
		currentX = value;

		if (visibilityTween == null) {
			// The first call only places the button and applies the current visibility; later calls animate it
			visibilityTween = Tween.to(this.liveButton, "x");
			visibilityTween.setDuration(500);
			this.liveButton.setX(value);
			this.liveButton.setVisible(liveVisible);
			// During a slide the button is shown, so a hide can be seen moving out; at the end it
			// takes the latest liveVisible, so a hide finishes invisible.
			visibilityTween.addListener(new Animation.Listener() {
				@Override
				public void onStart(Animation animation) {
					LiveButtonHelper.this.liveButton.setVisible(true);
				}


				@Override
				public void onEnd(Animation animation) {
					LiveButtonHelper.this.liveButton.setVisible(liveVisible);
				}


				@Override
				public void onCancel(Animation animation) {
				}


				@Override
				public void onRepeat(Animation animation) {
				}
				
			});
			return;
		} else {
			// A running tween is cancelled before being restarted toward the new target.
			visibilityTween.setTargets(value);
			if (visibilityTween.isRunning()) visibilityTween.cancel();
		}
		visibilityTween.start();
	}

	public void setVisibleX(int value) {
		if (visibleX == value) {
			return;
		}

		visibleX = value;
		// While hidden, the new visible position is only stored and is used on the next show.
		if (liveVisible) {
			animateX(visibleX);
		}
	}

	public void setHiddenX(int hiddenX) {
		if (this.hiddenX == hiddenX) {
			return;
		}
		this.hiddenX = hiddenX;

		if (!liveVisible) {
			animateX(this.hiddenX);
		}
	}
}
