/*
 * Builds and configures the app's YoStage and keeps its egg-hunt settings persisted. createStage
 * wires the stage to the app's moment model, renderer and sound manager. init loads the saved
 * egg-hunt settings and then listens for changes, and each change posts a save of those settings
 * through the dispatcher. dispose detaches that listener before the base class releases the stage.
 * Nested helpers start stage tasks and open the location list, and onBackPressed lets back
 * collapse the HUD's panel.
 */
package yo.app.display;

import kotlin.Unit;

import rs.lib.DeviceMetrics;
import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.Task;

import yo.app.App;
import yo.app.location.header.SlidingPanel;
import yo.host.control.YoStageController;
import yo.host.model.options.AppPreferences;
import yo.host.model.settings.EggHuntSettings;
import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.model.repository.Options;

public class AppStageController extends YoStageController {

	/**
	 * Routes egg-hunt model changes to onLandscapeHostEvent2, which schedules a save.
	 */
	private EventListener eggHuntListener = (EventListener<Event>) event -> {
		onLandscapeHostEvent2(event);
	};
	
	private App app;
	public AppStageController (App app) {
		this.app = app;
	}

	@Override
	protected YoStage createStage () {
		YoStage stage = new YoStage(
				app.getModel().getMomentModel(), 
				app.getView().getStage().renderer,
				app.getSoundManager());
		stage.name = "YoStage App";	
		
		if(app.getFragment() != null){
			stage.activityContext = app.getFragment().getActivity();
		}
		
		
		YoStageModel yoStageModel = stage.getModel();
		yoStageModel.name = "YoStage App";
		yoStageModel.clipDir = "clip";
		stage.getStageModel().appRole = app.getRole();

        // Parallax is off on watches; on other devices configureStage later applies the user
        // preference.
        stage.setParallaxEnabled(!DeviceMetrics.isWatch);
		
		this.stage = stage;
		EggHuntModel eggHuntModel = yoStageModel.eggHuntModel;
		// The egg hunt runs only when all four conditions hold: the day passes isNotableDate(4),
		// haveFun() is true, and the app role is neither 3 nor 2.
		eggHuntModel.setEnabled(
				yoStageModel.momentModel.day.isNotableDate(4) 
						&& yoStageModel.haveFun() 
						&& app.getRole() != 3 
						&& app.getRole() != 2);
		
		return stage;
		
	}
	
	@Override
	public void dispose() {
		// Without a created stage there is no listener to detach, and the base dispose is not
		// called either.
		if (stage == null) return;
		EggHuntModel eggHuntModel = stage.getModel().eggHuntModel;
		if (eggHuntModel.onChange.has(eggHuntListener)) eggHuntModel.onChange.remove(eggHuntListener);
		super.dispose();	
	}

	@Override
	protected void configureStage() {
		if (!DeviceMetrics.isWatch) {
			stage.setParallaxEnabled(AppPreferences.isParallaxEnabled());
		}
	}

	@Override
	public void init() {
		super.init();
		EggHuntModel eggHuntModel = stage.getModel().eggHuntModel;
		// Saved settings are loaded before the listener is attached, so changes made while loading
		// are not written straight back.
		EggHuntSettings.load(eggHuntModel);
		eggHuntModel.onChange.add(eggHuntListener);
	}

	private void onLandscapeHostEvent2 (Event e) {
		EggHuntModel eggHuntModel = this.stage.getModel().eggHuntModel;
		// The model is captured now and saved later through the dispatcher queue rather than
		// inside the change notification.
		RsSystemContext.getInstance().dispatcher.postQueued(()->{
			return updateEggHunt(eggHuntModel);
		});
	}
	
	/**
	 * Returns null as the Unit result that the dispatcher's Kotlin lambda expects.
	 */
	private static Unit updateEggHunt(EggHuntModel model){
		EggHuntSettings.save(model);
		Options.getWrite().apply();
		return null;
	}

	/**
	 * Runs the stage's own tasks, such as a landscape selection.
	 */
	public static class TaskRunner {
		public void run(Task task, boolean isSelfDisposable) {
			if (isSelfDisposable) {
				// Registered before start, so a task that finishes during start is still disposed.
				task.onFinishSignal.addOnce(e -> task.dispose());
			}
			task.start();
		}
	}

	/**
	 * The locations as the stage offers them: opened as a tap on the location button opens them.
	 */
	public class LocationController {
		public void open() {
			// Fires a synthetic click event on the top bar's location button, so its listeners
			// react as they would to a real tap.
			app.getView().stageHost.getTopBar().getLocationButton().onClick.dispatch(new Event("click"));
		}
	}

	/**
	 * Run when the HUD's panel is pulled.
	 */
	public Runnable onPanelRequest;
	private final TaskRunner myTaskRunner = new TaskRunner();
	private final LocationController myLocationController = new LocationController();

	public TaskRunner getTaskRunner() {
		return myTaskRunner;
	}

	public LocationController getLocationController() {
		return myLocationController;
	}

	/**
	 * Back closes the HUD's open panel first.
	 */
	public boolean onBackPressed() {
		SlidingPanel panel = app.getView().stageHost.getSlidingPanel();
		// Returns false when there is no panel or it is closed or hidden, leaving back to the
		// caller; otherwise the press is consumed.
		if (panel == null || !panel.isOpen() || !panel.isVisible()) {
			return false;
		}
		panel.collapse();
		return true;
	}
}
