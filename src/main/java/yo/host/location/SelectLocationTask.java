/*
 * Composite task that switches the stage to the location named by an abstract id. doInit resolves
 * the id and queues a hop onto the main dispatcher that either downloads the location info first
 * or goes straight to startLoading. startLoading may add a short current-weather load, then posts
 * landscape work to myThreadController and holds the composite open with an unfinished
 * CallbackTask. That work posts back to the dispatcher when it is done. The stage is hidden when
 * the task starts and shown again at finish unless the task was cancelled, and a new landscape is
 * installed only on success.
 */
package yo.host.location;

import kotlin.Unit;

import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.CallbackTask;
import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;
import rs.lib.task.ThreadSwitchTask;
import rs.lib.util.Utils;

import yo.host.HostApp;
import yo.host.model.HostModel;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherRequest;

public class SelectLocationTask extends CompositeTask {
	private String abstractId;
	private String overrideId;
	private YoStage stage;

	public SelectLocationTask(YoStage stage, String abstractId) {
		this.stage = stage;
		this.abstractId = abstractId;
		userCanCancel = true;
		setName("SelectLocationTask, abstractId=" + abstractId);
	}

	@Override
	protected void doInit() {
		super.doInit();
		HostModel model = HostApp.getInstance().getModel();
		LocationManager locationManager = model.getLocationManager();
		String resolvedId = locationManager.resolveId(abstractId);
		// Downloading starts only when info for the resolved id is not yet in the collection;
		// otherwise loading starts directly.
		if (LocationInfoCollection.geti().get(resolvedId) == null) {
			ThreadSwitchTask switchTask = new ThreadSwitchTask(RsSystemContext.getInstance().dispatcher, () -> startInfoDownload(resolvedId, locationManager));
			add(switchTask);
		} else {
			ThreadSwitchTask switchTask = new ThreadSwitchTask(RsSystemContext.getInstance().dispatcher, () -> startLoading());
			add(switchTask);
		}
	}

	private void startInfoDownload(String resolvedId, LocationManager locationManager) {
			ServerLocationInfoRequest request = new ServerLocationInfoRequest(resolvedId);
			request.clientItem = "SelectLocationTask";
			downloadTask = new LocationInfoDownloadTask(request, locationManager);
			downloadTask.setName("LocationInfoDownloadTask from SelectLocationTask");
			downloadTask.onFinishSignal.add(onInfoDownloaded);
			// The download becomes a child task, and its finish listener continues the chain into
			// startLoading.
			add(downloadTask, true);
	}

	@Override
	protected void doStart() {
		// Hidden before the children start; doFinish shows the stage again.
		stage.setVisible(false);
		super.doStart();
	}

	private void startLoading() {
		RsSystemContext.getInstance().checkMainThread();

		HostModel model = HostApp.getInstance().getModel();

		// Weather is attempted only when online, capped at 2000 ms and not retried by the user, so
		// it cannot hold the selection open for long.
		if (RsSystemContext.getInstance().isNetworkConnected()) {
			WeatherRequest request = model.getLocationManager().createWeatherRequest(abstractId, "current");
			request.clientItem = "selectLocationTask";
			WeatherLoadTask task = new WeatherLoadTask(request);
			task.setName(task.getName() + " from onLocationInfoKnown.SelectLocationTask");
			task.setTimeoutMs(2000);
			task.userCanRetryAfterError = false;
			add(task, true);
		}

		// An override set before this point replaces the landscape that model.findLandscapeId
		// picks for abstractId.
		String locationId = overrideId;
		if (locationId == null) {
			locationId = model.findLandscapeId(abstractId);
		}
		// glTask stays unfinished until finishGlThreadSwitch runs on the dispatcher, so the
		// composite cannot finish before loadLandscape's work is done.
		CallbackTask glTask = new CallbackTask();
		glTask.setName("glThreadSwitch");
		add(glTask);
		final String finalLocationId = locationId;
		myThreadController.post(() -> loadLandscape(finalLocationId, glTask));
	}

	private Unit loadLandscape(String locationId, CallbackTask glTask) {
		loadTask = null;
		// Loading is skipped when the stage already shows this landscape, leaving loadTask null so
		// doFinish keeps the current one; the shown place follows either way.
		if (!Utils.equal(stage.getLandscape().info.getId(), locationId)) {
			loadTask = LandscapeLoadTaskFactory.build(stage, locationId);
			add(loadTask, true);

			stage.closeLandscape();
		}
		MomentModel momentModel = stage.getModel().momentModel;
		// The moment model gets the abstract id, not the landscape id, so the shown place follows
		// the selection even when the landscape is shared.
		momentModel.location.setId(abstractId);
		momentModel.apply();
		RsSystemContext.getInstance().dispatcher.post(() -> finishGlThreadSwitch(glTask));
		return null;
	}
	
	

	private static Unit finishGlThreadSwitch(CallbackTask glTask) {
		glTask.done();
		return null;
	}

	@Override
	protected void doFinish(TaskEvent event) {
		super.doFinish(event);
		// On cancellation the stage stays hidden. On error it becomes visible again but no new
		// landscape is set.
		if (isCancelled())
			return;
		stage.setVisible(true);
		if (getError() != null)
			return;
		if (loadTask != null) {
			stage.setLandscape(loadTask.landscape);
		}
	}

	public String getAbstractId() {
		return abstractId;
	}

	public void setOverrideId(String overrideId) {
		this.overrideId = overrideId;	
	}

	private LocationInfoDownloadTask downloadTask;
	private LandscapeLoadTask loadTask;
	private EventListener onInfoDownloaded = new EventListener() {
		@Override
		public void onEvent(Object event) {
			onLocationInfoLoadFinish((Event)event);
		}

		public void onLocationInfoLoadFinish(Event e) {
			LocationInfoDownloadTask task = downloadTask;
			
			downloadTask = null;

			task.onFinishSignal.remove(this);

			// On cancellation or error, startLoading never runs, so no weather, landscape or
			// glTask children are added and the composite finishes with the stage hidden until
			// doFinish.
			if (task.isCancelled())
				return;

			if (task.getError() != null) {
				return;
			}

			// startLoading runs here, after the info arrives.
			startLoading();
		}
	};
}
