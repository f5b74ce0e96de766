/*
 * Shows a small weather status panel for a moment model: a label with updating, error, expired or
 * update-time text, plus reload, change and details buttons. While the panel is on stage it
 * listens to model changes, to new weather tasks of the location and to a one-shot notification
 * timer. Each of these calls update(), which rebuilds visibility, texts and target alpha from the
 * current task, weather and error. When a non-cancelled task finishes on weather older than 60
 * seconds, the timer restarts so the result message stays up briefly. Taps on the panel dispatch
 * onAction or onErrorAction.
 */
package yo.lib.gl.ui.weather;

import java.util.List;

import rs.lib.AppException;
import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.device.Device;
import rs.lib.display.Image;
import rs.lib.display.TouchEvent;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.gl.ui.Button;
import rs.lib.gl.ui.LayoutContainer;
import rs.lib.gl.ui.Panel;
import rs.lib.gl.ui.PressableSkin;
import rs.lib.gl.ui.StageMetrics;
import rs.lib.gl.ui.layout.ColumnLayout;
import rs.lib.gl.ui.layout.RowLayout;
import rs.lib.locale.Platform;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.task.ThreadSwitchTask;
import rs.lib.util.Timer;
import rs.lib.util.Utils;

import yo.lib.gl.GlThread;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.StationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;

public class WeatherStatePanel extends Panel {

	/**
	 * Timer delay used after a finished task that contained a manual request; NOTIFICATION_DELAY
	 * is used when none did.
	 */
	private static final long MANUAL_UPDATE_NOTIFICATION_DELAY = 3000;
	private static final long NOTIFICATION_DELAY = 1000;
	private LayoutContainer myHorizontalContainer;
	private Button myLabelButton;
	private Image myPencilIcon;
	private Image mySmallPencilIcon;
	
	/**
	 * The reload is posted through the system dispatcher instead of being run directly in the
	 * click handler.
	 */
	private EventListener<Event> onReloadAction = new EventListener<Event>() {
		
		@Override
		public void onEvent(Event event) {
			RsSystemContext.getInstance().dispatcher.call(() -> {
				myMomentModel.location.weather.reload(true);
				return null;
			});
		}
	};
	private Button myChangeButton;

	private MomentModel myMomentModel;

	private Timer myNotificationTimer;

	/**
	 * Only deltas flagged all or weather trigger a refresh; other model changes are ignored.
	 */
	private EventListener<Event> onMomentModelChange = (Event e)->{
		MomentModelDelta delta = (MomentModelDelta)((DataEvent)e).data;
		if (delta.all || delta.weather) {
			update();
		}
		
	};

	/**
	 * Adopts each new weather task that the location starts. It expects onWeatherTaskFinish or
	 * doStageRemoved to have released the previous task and throws otherwise. The event's task is
	 * cast to CompositeTask.
	 */
	private EventListener<Event> onLocationWeatherTaskLaunch = new EventListener<Event>() {

		@Override
		public void onEvent(Event e) {
			if (myCurrentWeatherTask != null) throw new RuntimeException("myCurrentWeatherTask is not null");
			CompositeTask task = (CompositeTask)(((TaskEvent)e).getTask());
			myCurrentWeatherTask = task;
			task.onProgressSignal.add(onWeatherTaskProgress);
			task.onFinishSignal.add(onWeatherTaskFinish);
			update();
		}
	};

	private CompositeTask myCurrentWeatherTask;
	/**
	 * Detaches from the task before anything else, so the field is null for the next onNewTask. A
	 * cancelled task stops here without a refresh. If the weather is older than 60 (e.g. 120), the
	 * one-shot timer restarts with 3000 when any leaf request was manual, else 1000, which keeps
	 * the result text visible until it fires.
	 */
	private EventListener<Event> onWeatherTaskFinish = new EventListener<Event>() {

		@Override
		public void onEvent(Event e) {
			CompositeTask task = myCurrentWeatherTask;
			myCurrentWeatherTask.onFinishSignal.remove(onWeatherTaskFinish);
			myCurrentWeatherTask.onProgressSignal.remove(onWeatherTaskProgress);
			myCurrentWeatherTask = null;
			if (task.isCancelled()) return;
			long dt = WeatherUtil.getWeatherAgeSec(myMomentModel.weather);
			if (dt > 60) {
				boolean hasManualTask = hasManualTask(task);
				myWasManualUpdate = hasManualTask;
				myNotificationTimer.setDelay(myWasManualUpdate ? MANUAL_UPDATE_NOTIFICATION_DELAY: NOTIFICATION_DELAY);
				myNotificationTimer.cancel();
				myNotificationTimer.start();
			}
			update();
		}

	};
	private EventListener<Event> onWeatherTaskProgress = (Event e) -> {
	};
	/**
	 * When the timer fires, isRunning() is false, so update() hides the label unless an updating,
	 * error-free expired or similar state still applies.
	 */
	private EventListener<Event> tickNotification = (Event e) -> {
		update();
	};
	/**
	 * Dispatched on a tap while the change button is visible.
	 */
	public Signal onAction = new Signal<>();
	private boolean myIsEditable = false;
	private Button myReloadButton;
	/**
	 * When false, update() never shows the reload button, the error text or the expired text.
	 */
	public boolean showWeatherErrorFeedback = true;
	private Button myDetailsButton;
	private boolean myWasManualUpdate = false;
	/**
	 * Error last computed by update(). A tap dispatches onErrorAction when it is non-null and the
	 * change button is hidden.
	 */
	private AppException myCurrentError;
	
	/**
	 * Starts hidden at alpha 0; update() later fades it in with setTargetAlpha. The timer has a
	 * count of 1 and the short delay until a finished task changes it.
	 */
	public WeatherStatePanel(MomentModel model) {
		super(new LayoutContainer(createRootLayout()));
		myMomentModel = model;
		name = "weatherStatePanel";
		myNotificationTimer = new Timer(NOTIFICATION_DELAY, 1);
		setVisible(false);
		setAlpha(0);
	}

	private static ColumnLayout createRootLayout() {
		ColumnLayout result = new ColumnLayout();
		result.setPadding(5);
		return result;
	}

	/**
	 * Stops and drops the timer, so nothing may touch it after disposal.
	 */
	@Override
	public void doDispose() {
		myNotificationTimer.stop();
		myNotificationTimer = null;
		super.doDispose();
	}

	/**
	 * Builds the children once: a row holding the label and reload buttons, then the change and
	 * details buttons below it in the column, both hidden until update() decides. Two pencil
	 * images are requested, one at scale 1 for the change button and one at 0.8 for the details
	 * button in editable mode.
	 */
	@Override
	protected void doInit() {
		StageMetrics metrics = stage.getMetrics();
		myPencilIcon = GlThread.getInstance().textures.getTexture("pencil");
		myPencilIcon.setScaleX(1);
		myPencilIcon.setScaleY(1);
		mySmallPencilIcon = GlThread.getInstance().textures.getTexture("pencil");
		mySmallPencilIcon.setScaleX(0.8f);
		mySmallPencilIcon.setScaleY(0.8f);
		
		RowLayout hLayout = new RowLayout();
		hLayout.setAxis(2);
		myHorizontalContainer = new LayoutContainer(hLayout);
		myHorizontalContainer.setAutoSize(true);
		getContent().addChild(myHorizontalContainer);

		Button labelButton = new Button();
		labelButton.transparent = true;
		labelButton.name = "yo-transparent-button";
		labelButton.setSkinStyle("alpha");
		labelButton.setColorStyle("color");
		labelButton.init();
		labelButton.getTextField().setText("Test...");
		// The label, change and details buttons are non-interactive; the panel's own onTouchEnd
		// decides what a tap does.
		labelButton.setInteractive(false);
		myLabelButton = labelButton;
		myHorizontalContainer.addChild(labelButton);
		labelButton.validate();
		
		Button reloadButton = new Button();
		reloadButton.transparent = true;
		reloadButton.setSkinStyle("alpha");
		reloadButton.setColorStyle("color");
		myReloadButton = reloadButton;
		reloadButton.name = "yo-transparent-button";
		reloadButton.onClick.add(onReloadAction);
		float scale = metrics.scale;
		reloadButton.setIcon(GlThread.getInstance().textures.getTexture("reload"));
		reloadButton.setPivotX(scale*0);
		reloadButton.setPivotY(scale*0);
		// Touch area is at least 44 scaled units each way, e.g. 88 at scale 2.
		reloadButton.minTouchWidth = reloadButton.minTouchHeight = scale*44;

		myHorizontalContainer.addChild(reloadButton);

		Button changeButton = new Button();
		changeButton.transparent = true;
		changeButton.name = "yo-transparent-button";
		changeButton.setSkinStyle("alpha");
		changeButton.setColorStyle("color");
		changeButton.init();
		changeButton.setSpacing(0);
		changeButton.setMinHeight(0);
		changeButton.getTextField().setText(Platform.localize("Change"));
		changeButton.setIcon(myPencilIcon);
		changeButton.setIconPosition(Button.POSITION_RIGHT);
		changeButton.setInteractive(false);
		myChangeButton = changeButton;
		changeButton.validate();
		
		getContent().addChild(changeButton);
		changeButton.setVisible(false);

		Button detailsButton = new Button();
		detailsButton.name = "yo-transparent-button";
		detailsButton.transparent = true;
		detailsButton.setSkinStyle("alpha");
		detailsButton.setColorStyle("color");
		detailsButton.init();
		detailsButton.setSpacing(0);
		detailsButton.setMinHeight(0);
		detailsButton.getTextField().setText(metrics.texts.getDetailsText());
		detailsButton.getTextField().setWidth(300*scale);
		detailsButton.setInteractive(false);
		detailsButton.setIconPosition(Button.POSITION_LEFT);
		myDetailsButton = detailsButton;
		detailsButton.setVisible(false);
		detailsButton.validate();
		getContent().addChild(detailsButton);
	}

	/**
	 * Subscriptions are made here and undone in doStageRemoved, so the panel only tracks the model
	 * while on stage. A task already running is adopted, but a finished one is dropped because its
	 * finish signal will not come.
	 */
	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		StageMetrics metrics = stage.getMetrics();
		RowLayout hLayout = (RowLayout)myHorizontalContainer.getLayout();
		hLayout.setGap(10*metrics.scale);

		myNotificationTimer.tickEvent.add(tickNotification);
		onMotion.add(handleMotion);
		myMomentModel.onChange.add(onMomentModelChange);
		myMomentModel.location.weather.onNewTask.add(onLocationWeatherTaskLaunch);
		myCurrentWeatherTask = myMomentModel.location.weather.getWeatherTask();
		if (myCurrentWeatherTask != null && myCurrentWeatherTask.isFinished()) {
			myCurrentWeatherTask = null;
		}
		if (myCurrentWeatherTask != null) {
			myCurrentWeatherTask.onFinishSignal.add(onWeatherTaskFinish);
			myCurrentWeatherTask.onProgressSignal.add(onWeatherTaskProgress);
		}
		update();
	}

	/**
	 * Releases the current task first, so a later doStageAdded or onNewTask starts from null and
	 * does not throw.
	 */
	@Override
	protected void doStageRemoved() {
		if (myCurrentWeatherTask != null) {
			myCurrentWeatherTask.onFinishSignal.remove(onWeatherTaskFinish);
			myCurrentWeatherTask.onProgressSignal.remove(onWeatherTaskProgress);
			myCurrentWeatherTask = null;
		}
		myMomentModel.onChange.remove(onMomentModelChange);
		myMomentModel.location.weather.onNewTask.remove(onLocationWeatherTaskLaunch);
		myNotificationTimer.tickEvent.remove(tickNotification);
		super.doStageRemoved();
		onMotion.remove(handleMotion);
	}

	/**
	 * Walks the task tree recursively. ThreadSwitchTask wrappers are unwrapped and composite
	 * children are searched. Every other leaf is cast to WeatherLoadTask and its request's manual
	 * flag is checked. Returns true if any leaf is manual, without stopping early.
	 */
	private boolean hasManualTask(CompositeTask task) {
		boolean hasManualTask = false;
		List<Task> children = task.getChildren();
		int n = children.size();
		for (int i = 0; i < n; i++) {
			Task child = children.get(i);
			if (child instanceof ThreadSwitchTask) {
				child = ((ThreadSwitchTask)child).getTask();
			}
			if (child instanceof CompositeTask) {
				boolean hasSubTask = hasManualTask((CompositeTask)child);
				if (hasSubTask) {
					hasManualTask = true;
				}
			} else {
				if (child instanceof ThreadSwitchTask) {
					child = ((ThreadSwitchTask)child).getTask();
				}
				boolean isManual = ((WeatherLoadTask)child).getRequest().manual;
				if (isManual) {
					hasManualTask = true;
				}
			}
		}
		return hasManualTask;
	}

	/**
	 * Recomputes the whole panel from the current task, weather and error. Every listener calls
	 * it, so it must not assume which event caused the call.
	 */
	public void update () {
		Task weatherTask = myMomentModel.location.weather.getWeatherTask();
		MomentWeather weather = myMomentModel.weather;
		LocationInfo info = myMomentModel.location.getInfo();
		StationInfo stationInfo = null;
		// Station info applies only to "current" weather, and falls back to the server's station
		// when the location has none.
		if (Utils.equal(weather.getSource(), "current")) {
			stationInfo = info.getStationInfo();
			if (stationInfo == null) {
				stationInfo = info.getServerInfo().getStationInfo();
			}
		}
		
		boolean hasPwsStation = stationInfo != null && stationInfo.isPws();
		// True only for a PWS station with the network up and no weather error. An expired state
		// is then labelled "Station is out of order", and the change button may show.
		boolean noStationTroubles = hasPwsStation && RsSystemContext.getInstance().isNetworkConnected() && weather.getError() == null;
		AppException error = weather.getError();
		// When the shown weather has no error but substitutes other weather, the original's error
		// is used.
		if (error == null && weather.originalWeather != null) {
			error = weather.originalWeather.error;
		}
		// The reload button shows only when no task is running, an error exists, the network is
		// up, feedback is enabled and the error id is not "internetAccessLocked". Because the null
		// test comes first, error.getId() never sees null.
		boolean hideReloadButton =
			weatherTask != null && !weatherTask.isFinished() ||
			error == null ||
			!RsSystemContext.getInstance().isNetworkConnected() ||
			!showWeatherErrorFeedback ||
			Utils.equal(error.getId(), "internetAccessLocked")
		;
		myReloadButton.setVisible(!hideReloadButton);
		myHorizontalContainer.invalidateAll();
		boolean isReloading = weatherTask != null && !weatherTask.isFinished();
		boolean hasError = error != null;
		myCurrentError = error;
		String errorMessage = null;
		if (hasError) {
			// Error messages go through localize, and "Update error" is used when localize gives
			// null.
			errorMessage = Platform.localize(error.getMessage());
			if (errorMessage == null) {
				errorMessage = Platform.localize("Update error");
			}
		}
		boolean showError = false;
		boolean showExpired = false;
		boolean isVisible = true;
		// Label priority: updating text, then the error while the timer runs, then expired (or a
		// substituted original that expired), then hidden once the timer has stopped, else the
		// update time. With Logger.debugLogging the hidden case stays visible while pressed.
		if (isReloading) {
			myLabelButton.getLabelField().setText(Platform.localize("Updating weather") + "...");
			myLabelButton.setIcon((Image)null);
		} else if (hasError && showWeatherErrorFeedback && !Utils.equal(error.getId(), "internetAccessLocked") && myNotificationTimer.isRunning()) {
			myLabelButton.getLabelField().setText(errorMessage);
			showError = true;
		} else if ((weather.isExpired() || weather.isSubstituted() && (weather.originalWeather.expired || Logger.verboseMode && !weather.originalWeather.have)) && showWeatherErrorFeedback && !Device.isLowMemory()) {
			myLabelButton.getLabelField().setText(noStationTroubles ? Platform.localize("Station is out of order") : Platform.localize("Weather expired"));
			showExpired = true;
		} else if (!myNotificationTimer.isRunning()) {
			if (Logger.debugLogging) {
				isVisible = myIsPressed;
			} else {
				isVisible = false;
			}
		} else {
			myLabelButton.getLabelField().setText(WeatherUtil.formatUpdateTime(weather));
		}
		myLabelButton.setVisible(true);
		
		// Change button shows only for the PWS condition above combined with a shown error or
		// expired text.
		myChangeButton.setVisible(noStationTroubles && (showError || showExpired));
		// Runs when the panel should show or is still visible, so a visible panel can fade to 0. A
		// panel that stays hidden skips the relayout.
		if (isVisible || isVisible()) {
			
			if (myDetailsButton != null) {
				// Because && binds tighter than ||, details show for non-reloading "current"
				// weather with a station or a substituted error, or whenever expired text is
				// shown.
				boolean isDetailsVisible = !isReloading && Utils.equal(weather.getSource(), "current") &&
					(stationInfo != null || (weather.isSubstituted() && error != null))
					||
					showExpired
				;
				// Layout is invalidated only when visibility actually changes.
				if (myDetailsButton.isVisible() != isDetailsVisible) {
					myDetailsButton.setVisible(isDetailsVisible);
					getContent().invalidate();
					invalidate();
				}
				if (isDetailsVisible) {
					// Text is "Network error" when offline, empty with no error, else the error
					// message. A named station replaces it with "id - name", prefixed with
					// "Airport" when not PWS, e.g. "Airport ABC - Town". Expired text adds the
					// update time on a second line.
					String detailsText = errorMessage;
					if (!RsSystemContext.getInstance().isNetworkConnected()) {
						detailsText = Platform.localize("Network error");
					} else if (error == null) {
						detailsText = "";
					}
					if (Utils.equal(weather.getSource(), "current")) {
						if (stationInfo != null && stationInfo.getName() != null) {
							
							detailsText = stationInfo.getName();
							if (detailsText != null) {
								String stationId = stationInfo.getCleanId();
								if (stationId != null) {
									detailsText = stationId + " - " + detailsText;
								}
								if (!stationInfo.isPws()) {
									detailsText = Platform.localize("Airport") + " " + detailsText;
								}
							}
						}
					}
					if (stationInfo != null && showExpired) {
						detailsText += "\n" + WeatherUtil.formatUpdateTime(weather);
					}
					myDetailsButton.getTextField().setText(detailsText);
					myDetailsButton.invalidate();
					invalidate();
				}
			}
			
			float alpha = isVisible ? 1 : 0;
			// Becoming visible restarts from alpha 0 so the target alpha fades it in. Hiding only
			// sets target 0 and does not call setVisible(false) here.
			if (isVisible && !isVisible()) {
				setAlpha(0);
				setVisible(true);
			}
			setTargetAlpha(alpha);
			
			invalidate();
			myLabelButton.invalidate();
			myHorizontalContainer.invalidate();
			validate();
		}
	}
	
	/**
	 * A touch already consumed elsewhere does not press the panel.
	 */
	private void onTouchBegan(TouchEvent e) {
		Logger.logDebug("WeatherStatePanel.onTouchBegan(), e.consumed=" + e.consumed);
		if (e.consumed) return;
		setPressed(true);
	}

	private void onTouchMove(TouchEvent e) {
		reflectPress();
	}

	/**
	 * A tap counts only if the panel is pressed, still hit and the event is unconsumed. A visible
	 * change button gives onAction, otherwise a current error gives onErrorAction. The press is
	 * cleared in every case.
	 */
	private void onTouchEnd(TouchEvent e) {
		Logger.logDebug("WeatherStatePanel.onTouchEnd()");
		if (myIsPressed && isHit() && !e.consumed) {
			if (myChangeButton.isVisible()) {
				onAction.dispatch(null);
			} else if (myCurrentError != null) {
				onErrorAction.dispatch(null);
			}
		}
		setPressed(false);
	}

	/**
	 * Marks every motion event handled and routes down, move and up to the handlers.
	 */
	private EventListener<Event> handleMotion = (Event e) -> {
		TouchEvent te = (TouchEvent)e;
		te.handled = true;
		if (te.isDown()) {
			onTouchBegan(te);
		} else if (te.isMove()) {
			onTouchMove(te);
		} else if (te.isUp()) {
			onTouchEnd(te);
		}
	};
	
	@Override
	public void setPressed (boolean value) {
		if (myIsPressed == value) return;
		myIsPressed = value;
		reflectPress();
	}

	public void cancelPress() {
		setPressed(false);
	}

	/**
	 * The pressed skin shows only while the pointer is over the panel. update() follows because in
	 * debug logging the panel's visibility depends on the press.
	 */
	private void reflectPress() {
		boolean hit = myIsPressed && isHit();
		if (mySkin instanceof PressableSkin) {
			((PressableSkin)mySkin).setPressed(hit);
		}
		update();
	}

	/**
	 * An editable panel accepts touches and shows the small pencil on the details button.
	 */
	public void setEditable(boolean value) {
		if (myIsEditable == value) return;
		myIsEditable = value;
		setInteractive(myIsEditable);
		if (myDetailsButton != null) {
			myDetailsButton.setIcon(value ? mySmallPencilIcon : null);
		}
	}

	public AppException getCurrentError() {
		return myCurrentError;
	}

	public Signal onErrorAction = new Signal<>();

	
}
