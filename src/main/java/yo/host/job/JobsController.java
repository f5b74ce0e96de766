/*
 * Keeps the app's JobScheduler queue in line with what the host currently shows. It keeps periodic
 * weather jobs for the home location while the ongoing notification or the wallpaper is on, and
 * for every widget location, and it queues one-shot location-info and geo-location-info downloads
 * on request. start() runs updateJobs() once and then subscribes it to notification, wallpaper,
 * widget, settings and options changes, so each such event recomputes the wanted set and compares
 * it with the pending jobs. All scheduling goes through scheduleJob(), and queue reads mostly go
 * through fetchPendingJobs(), which yields null when the scheduler throws. Job id 1 is used by the
 * geo-location job, and other jobs take ids found by searching upward from 2, so they never land
 * on 1.
 */
package yo.host.job;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.os.Build;
import android.os.PersistableBundle;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Utils;

import yo.host.HostApp;
import yo.host.HostSettings;
import yo.host.model.HostModel;
import yo.host.features.widget.WidgetFeatures;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.repository.Options;
import yo.widget.WidgetInfo;

public class JobsController {

	private EventListener<Event> ongoingNotificationListener = e->onOngoingNotificationChanged(e);
	private EventListener<Event> wallpaperInstalledListener = e->onWallpaperInstalledChanged(e);
	private EventListener<Event> widgetInfosListener = e->onWidgetInfosChanged(e);
	/**
	 * When aggressive background download is allowed and the named boolean setting is also set,
	 * the controller turns itself off. updateJobs() then cancels the pending jobs, and the
	 * download methods return early until a later settings change turns it back on.
	 */
	private EventListener settingsListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			onSettingsChanged((Event)event);
		}

		public void onSettingsChanged(Event e) {
			HostSettings settings = HostApp.geti().getSettings();
			boolean disabled = settings.isAggressiveBackgroundDownloadAllowed() && settings.getBoolean("disable_job_controller_if_aggressive_background_download_allowed");
			JobsController.this.enabled = !disabled;
			updateJobs();
		}
	};
	private EventListener<Event> optionsChangeListener = (e)->onOptionsChanged(e);
	private boolean enabled = true;
	/**
	 * Indicates that current job (home location, current weather) is requested.
	 */
	private boolean currentJobActive = false;
	/**
	 * Set like currentJobActive but for the home forecast. Both flags are recomputed by each
	 * enabled updateJobs() run and are left untouched while the controller is disabled.
	 */
	private boolean forecastJobActive = false;
	/**
	 * Counts scheduleJob() calls across all instances and is only written into crash and analytics
	 * reports.
	 */
	private static long jobCounter;
	/**
	 * Holds fifteen minutes until the first scheduleWeatherJob() call, which replaces it with the
	 * configured minutes times 60000.
	 */
	private long updateIntervalMillis = 15 * 60000;

	/**
	 * Runs one reconciliation at once and then registers the listeners, so later changes trigger
	 * the same pass; the listeners are not removed in this class.
	 */
	public void start() {
		updateJobs();
		HostModel m = HostApp.geti().getModel();
		HostApp.geti().onOngoingNotificationSwitch.add(ongoingNotificationListener);
		HostApp.geti().onWallpaperInstalledSwitch.add(wallpaperInstalledListener);
		m.getWidgetController().onChange.add(widgetInfosListener);
		HostApp.geti().getSettings().onChange.add(settingsListener);
		Options.getRead().onChange.add(optionsChangeListener);
	}

	private void onOngoingNotificationChanged(Event event) {
		Logger.logDebug("onOngoingNotificationSwitch(), b=" + HostApp.geti().isOngoingNotificationEnabled());
		updateJobs();
	}
	private void onWallpaperInstalledChanged(Event event) {
		Logger.logDebug("onWallpaperInstalledSwitch(), b=" + HostApp.geti().isWallpaperInstalled());
		updateJobs();
	}

	private void onWidgetInfosChanged(Event event) {
		Logger.logDebug("onWidgetInfosChange()");
		updateJobs();
	}

	private void onOptionsChanged(Event event) {
		updateJobs();
	}

	/**
	 * Reconciles pending periodic weather jobs with the wanted set, a map from
	 * "locationId/requestId" to JobKey. A pending WeatherJobService periodic job whose extras give
	 * a key in the map is kept and its key is dropped from the map, any other such job is
	 * cancelled, and only the keys left over get new jobs. Unchanged jobs therefore keep their id
	 * and timing across calls.
	 */
	private void updateJobs() {
		List<JobInfo> jobInfos = fetchPendingJobs();
		// While disabled, every job the scheduler lists for this app is cancelled, including the
		// location-info and geo-location downloads, not only weather jobs.
		if (!this.enabled) {
			if (jobInfos != null && jobInfos.size() != 0) {
				for (JobInfo jobInfo : jobInfos) {
					int ourJobInfo = jobInfo.getId();
					getJobScheduler().cancel(ourJobInfo);
				}
			}
			return;
		}

		HostModel model = HostApp.geti().getModel();
		HashMap<String, JobKey> map = new HashMap();
		boolean isOngoingNotificationEnabled = HostApp.geti().isOngoingNotificationEnabled();
		boolean isOngoingWeatherWallpaperEnabled = HostApp.geti().isWallpaperInstalled();
		String source = null;
		if (isOngoingWeatherWallpaperEnabled) {
			source = "wallpaper";
		}
		// The notification is checked second, so when the notification and the wallpaper are both
		// on, the source recorded is "notification".
		if (isOngoingNotificationEnabled) {
			source = "notification";
		}
		this.currentJobActive = false;
		this.forecastJobActive = false;
		// Search start for new weather ids; findFreeJobIdIn() increments before testing, so the
		// first candidate is 2.
		int jobId = 1;
		if (isOngoingNotificationEnabled || isOngoingWeatherWallpaperEnabled) {
			this.currentJobActive = true;
			JobKey key = new JobKey(Location.ID_HOME, "current", source);
			map.put(key.getKey(), key);
			if (WidgetFeatures.isForecastEnabled()) {
				this.forecastJobActive = true;
				key = new JobKey(Location.ID_HOME, "forecast", source);
				map.put(key.getKey(), key);
			}
		}
		ArrayList<WidgetInfo> widgetInfos = model.getWidgetController().getWidgetInfos();
		int count = widgetInfos.size();

		int i = 0;
		while (i < count) {
			WidgetInfo widgetInfo = widgetInfos.get(i);
			boolean home = Location.ID_HOME.equals(widgetInfo.locationId);
			if (home) {
				this.currentJobActive = true;
			}
			String locationId = LocationUtil.normalizeId(widgetInfo.locationId);
			String key = locationId + "/current";
			// A key already in the map is reused as it is, so its clientItem stays and several
			// widgets on one location share a single job per request type.
			JobKey jobKey = (JobKey) map.get(key);
			if (jobKey == null) {
				jobKey = new JobKey(locationId, "current", "widget");
			}
			map.put(key, jobKey);

			// Only widgets with layoutId 3 or 6 add a forecast job; any other widget moves on to
			// the next one here.
			boolean isShowForecast = widgetInfo.layoutId == 3 || widgetInfo.layoutId == 6;
			if (!isShowForecast) {
				i += 1;
				continue;
			}
			if (home) {
				this.forecastJobActive = true;
			}
			key = locationId + "/forecast";
			jobKey = (JobKey) map.get(key);
			if (jobKey == null) {
				jobKey = new JobKey(locationId, "forecast", "widget");
			}
			map.put(key, jobKey);
			i += 1;
		}

		if (jobInfos != null) {
			for (JobInfo jobInfo : jobInfos) {
				// Only periodic WeatherJobService jobs take part in the comparison; one-shot
				// download jobs are left alone.
				boolean ourJob = WeatherJobService.class.getName().equals(jobInfo.getService().getClassName());
				if (ourJob && jobInfo.isPeriodic()) {
					int jobInfoId = jobInfo.getId();
					PersistableBundle persistableBundle = jobInfo.getExtras();
					String locationId = persistableBundle.getString("locationId");
					String requestId = persistableBundle.getString("requestId");
					String id = locationId + "/" + requestId;
					// Example: wanted keys A/current and B/current, pending jobs A/current and
					// C/current. A/current is kept and removed from the map, C/current is
					// cancelled, and only B/current is scheduled below.
					if (map.containsKey(id)) {
						map.remove(id);
					} else {
						getJobScheduler().cancel(jobInfoId);
					}
				}
			}
		}
		for (Map.Entry<String, JobKey> entry : map.entrySet()) {
			JobKey key = entry.getValue();
			// jobId carries over between iterations, so each search starts past the last id
			// assigned. This matters below API 24, where findJobById() only scans jobInfos, and
			// that list lacks the jobs just scheduled.
			jobId = findFreeJobIdIn(jobId, jobInfos);
			scheduleWeatherJob(jobId, key.locationId, key.requestId, key.clientItem);
		}
	}

	/**
	 * Builds a persisted periodic job that runs on any network, with location, request and client
	 * in its extras; updateJobs() reads the same extras keys back when comparing. A location
	 * unknown to LocationInfoCollection is skipped silently and is tried again only on the next
	 * updateJobs().
	 */
	private void scheduleWeatherJob(int jobId, String locationId, String requestId, String clientItem) {
		if (locationId == null) {
			throw new RuntimeException("locationId is null");
		}
		// For example, a setting of 30 gives 30 * 60000 = 1,800,000 ms.
		this.updateIntervalMillis = 60000L * HostApp.geti().getSettings().getLong("job_controller_update_interval_minutes");
		String resolvedId = HostApp.geti().getModel().getLocationManager().resolveId(locationId);
		LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
		if (info == null) {
			return;
		}
		info.formatTitleWithSubtitle();

		ComponentName componentName = new ComponentName(RsSystemContext.getInstance().getContext().getPackageName(), WeatherJobService.class.getName());
		JobInfo.Builder mJobBuilder = new JobInfo.Builder(jobId, componentName);
		mJobBuilder.setPersisted(true);
		mJobBuilder.setPeriodic(this.updateIntervalMillis);
		mJobBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		PersistableBundle extras = new PersistableBundle();
		extras.putString("locationId", locationId);
		extras.putString("requestId", requestId);
		extras.putString("clientItem", clientItem);
		mJobBuilder.setExtras(extras);

		String contextInfo = "scheduleOngoingWeatherUpdate()" + ", locationId=" + locationId + ", requestId=" + requestId + ", clientItem=" + clientItem + ", host.packageName=" + HostApp.geti().getContext().getPackageName();
		scheduleJob(jobId, mJobBuilder, contextInfo);
	}

	/**
	 * Queues a one-shot DownloadLocationInfoJobService job for resolvedId unless one for the same
	 * id is already pending. When the queue can't be read (null list), the duplicate check is
	 * skipped and the job is scheduled anyway.
	 */
	public void downloadLocationInfo(String resolvedId, String clientItem) {
		Logger.logDebug("JobsController.downloadLocationInfo(), resolvedId=" + resolvedId + ", myIsEnabled=" + this.enabled);
		if (!this.enabled) {
			return;
		}
		boolean taskAlreadyPending = false;
		List<JobInfo> jobInfos = fetchPendingJobs();
		if (jobInfos != null) {
			for (JobInfo jobInfo: jobInfos) {
				boolean isLocationInfoJobInfo = DownloadLocationInfoJobService.class.getName().equals(jobInfo.getService().getClassName());
				if (!isLocationInfoJobInfo) {
					continue;
				}
				PersistableBundle persistableBundle = jobInfo.getExtras();
				String contentResolvedId = persistableBundle.getString("resolvedId");
				if (Utils.equal(contentResolvedId, resolvedId)) {
					taskAlreadyPending = true;
					break;
				}
			}
			if (taskAlreadyPending) {
				Logger.logDebug("downloadLocationInfo() skipped because thre request is already pending, resolvedId=" + resolvedId);
				return;
			}
		}
		// Starting from 2 makes the first candidate 3, so this never takes the geo-location id 1.
		int jobId = findFreeJobId(2);
		Logger.logDebug("JobsController.downloadLocationInfo(), resolvedId=" + resolvedId + ", jobId=" + jobId);
		if (findPendingJob2(jobId) != null) {
			getJobScheduler().cancel(jobId);
			Logger.logDebug("JobsController, Pending downloadLocationInfo job cancelled due to new request");
		}
		JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(jobId, new ComponentName(HostApp.geti().getContext().getPackageName(), DownloadLocationInfoJobService.class.getName()));
		jobInfoBuilder.setPersisted(true);
		jobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		PersistableBundle persistableBundle = new PersistableBundle();
		persistableBundle.putString("resolvedId", resolvedId);
		persistableBundle.putString("clientItem", clientItem);
		jobInfoBuilder.setExtras(persistableBundle);
		String contextInfo = "downloadLocationInfo()" + ", resolvedId=" + resolvedId + ", host.packageName=" + HostApp.geti().getContext().getPackageName();
		scheduleJob(jobId, jobInfoBuilder, contextInfo);
	}

	/**
	 * Always uses id 1, so a newer request replaces any pending geo-location download instead of
	 * queuing beside it.
	 */
	public void downloadGeoLocationInfo(double latitude, double longitude, String clientItem) {
		if (!this.enabled) {
			return;
		}
		if (findPendingJob2(1) != null) {
			getJobScheduler().cancel(1);
			Logger.logDebug("JobsController, Pending geo-location-info-download job cancelled due to new request, lat=" + latitude + ", lon=" + longitude);
		}
		Logger.logDebug("JobsController.downloadGeoLocationInfo()" + latitude + ", " + longitude + ", jobId=" + 1);
		JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(1, new ComponentName(HostApp.geti().getContext().getPackageName(), DownloadGeoLocationInfoJobService.class.getName()));
		jobInfoBuilder.setPersisted(true);
		jobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
		PersistableBundle persistableBundle = new PersistableBundle();
		persistableBundle.putDouble("latitude", latitude);
		persistableBundle.putDouble("longitude", longitude);
		persistableBundle.putString("clientItem", clientItem);
		jobInfoBuilder.setExtras(persistableBundle);
		String contextInfo = "downloadGeoLocationInfo()" + ", latitude=" + latitude + ", longitude=" + longitude + ", host.packageName=" + HostApp.geti().getContext().getPackageName();
		this.scheduleJob(1, jobInfoBuilder, contextInfo);
	}

	public void cancelGeoLocationJob() {
		if (findPendingJob2(1) != null) {
			this.getJobScheduler().cancel(1);
			Logger.logDebug("Pending geo-location-info-download job cancelled");
		}
	}

	public boolean hasGeoLocationJob() {
		return findPendingJob2(1) != null;
	}

	private int findFreeJobId(int jobId) {
		return findFreeJobIdIn(jobId, getJobScheduler().getAllPendingJobs());
	}

	/**
	 * Returns the first id above jobId that findJobById() does not report, trying at most 1000
	 * ids. Example: jobId 1 with pending ids 2 and 3 checks 2 and 3, then returns 4. A null list
	 * returns jobId + 1 without any check.
	 */
	public int findFreeJobIdIn(int jobId, List<JobInfo> jobInfos) {
		if (jobInfos == null) {
			return jobId + 1;
		}
		int maxTriesCount = 1000;
		for (int i = 0; i < maxTriesCount; i++) {
			jobId++;
			if (findJobById(jobId, jobInfos) == null) {
				return jobId;
			}
		}
		throw new RuntimeException("Too many jobs tried, n=" + maxTriesCount);
	}

	/**
	 * Null when the queue can't be read or when no job has this id.
	 */
	public JobInfo findPendingJob2(int jobId) {
		List<JobInfo> jobInfos = fetchPendingJobs();
		if (jobInfos == null) {
			return null;
		}
		return findJobById(jobId, jobInfos);
	}

	/**
	 * From API 24 the scheduler is asked directly by id, and the list only has to be non-null; an
	 * IllegalArgumentException there is reported and treated as not found. Older versions scan the
	 * list instead.
	 */
	public JobInfo findJobById(int jobId, List<JobInfo> jobInfos) {
		if (jobInfos == null) {
			return null;
		}
		JobInfo jobInfo = null;
		if (Build.VERSION.SDK_INT >= 24) {
			try {
				jobInfo = getJobScheduler().getPendingJob(jobId);
			} catch (IllegalArgumentException e) {
				Crashlytics.setInt("jobId", jobId);
				Crashlytics.logException(e);
			}
			return jobInfo;
		}
		for (JobInfo jobInfo2 : jobInfos) {
			if (jobInfo2.getId() != jobId) {
				continue;
			}
			return jobInfo2;
		}
		return null;
	}

	/**
	 * Schedules the built job and returns the scheduler's result code, which is JobScheduler's 1
	 * on success and 0 on failure. Exceptions are reported and swallowed; errorCode then keeps its
	 * initial 1, so a thrown failure never also triggers the result-code report below.
	 */
	private int scheduleJob(int jobId, JobInfo.Builder mJobBuilder, String contextString) {
		jobCounter++;
		JobInfo jobBefore = findPendingJob2(jobId);
		int errorCode = 1;

		try {
		    errorCode = getJobScheduler().schedule(mJobBuilder.build());
		}
		catch (IllegalArgumentException e) {
			// A persisted job requires the RECEIVE_BOOT_COMPLETED permission; this rejection
			// returns the success code without a report.
			if (e.getMessage().contains("RECEIVE_BOOT_COMPLETED")) {
				return 1;
			}
			Crashlytics.setString("message", "JobsController.scheduleJob(), IllegalArgumentException");
			Crashlytics.setString("jobId", "" + jobId);
			Crashlytics.setString("contextString", contextString);
			Crashlytics.setString("ourJobCounter", "" + jobCounter);
			Crashlytics.logException(e);
		}
		catch (IllegalStateException e) {
			Crashlytics.setString("message", "JobsController.scheduleJob(), IllegalStateException");
			Crashlytics.setString("jobId", "" + jobId);
			Crashlytics.setString("contextString", contextString);
			Crashlytics.setString("ourJobCounter", "" + jobCounter);
			Crashlytics.logException(e);
		}
		String deviceModel = Build.MODEL;
		// A non-positive result is reported together with the queue state before and after
		// scheduling, except on the two device models named here.
		boolean weirdError = errorCode <= 0
				&& !"ZUK Z2121".equals(deviceModel)
				&& !"Z6".equals(deviceModel);
		if (weirdError) {
			JobInfo jobFound = findPendingJob2(jobId);
			Crashlytics.setString("deviceName", deviceModel);
			List jobInfos = fetchPendingJobs();
			Crashlytics.setString("allPendingJobs", "" + jobInfos);
			Crashlytics.setString("errorCode", "" + errorCode);
			Crashlytics.setString("jobId", "" + jobId);
			Crashlytics.setString("builder", "" + mJobBuilder);
			Crashlytics.setString("ourJobCounter", "" + jobCounter);
			Crashlytics.setString("contextString", contextString);
			Crashlytics.setString("jobFound", jobFound == null ? "null" : jobFound.toString());
			Crashlytics.setString("jobFoundBefore", jobBefore == null ? "null" : jobBefore.toString());
			Crashlytics.setString("possibleCause", "Returned from schedule(JobInfo) when an invalid parameter was supplied.");
			Crashlytics.logException(new IllegalStateException("JobScheduler.schedule() error"));
		}
		return errorCode;
	}

	/**
	 * Public entry for a full reconciliation; the host model must be loaded, otherwise it throws
	 * IllegalStateException.
	 */
	public void rescheduleJobs() {
		if (HostApp.geti().isModelLoaded()) {
			Logger.logAnalyticsEvent("Jobs.rescheduleJobs()", Utils.currentStackTrace());
			updateJobs();
			return;
		}
		throw new IllegalStateException("HostModel is not loaded yet");
	}

	/**
	 * Returns null after logging when the scheduler throws NullPointerException or
	 * IllegalArgumentException, so callers must handle a null list.
	 */
	private List<JobInfo> fetchPendingJobs() {
		List<JobInfo> jobInfos = null;
		try {
			jobInfos = this.getJobScheduler().getAllPendingJobs();
		} catch (NullPointerException e) {
			String contextString = "JobsController.getAllPendingJobs(), NullPointerException, findPendingJob() skipped";
			Logger.logAnalyticsEvent(contextString, ", ourJobCounter=" + jobCounter + ", stack...\n" + Utils.currentStackTrace() + ", caused by...\n" + Utils.stackTraceToString(e) + "\nlog...\n" + Logger.getLogBuffer());
			return jobInfos;
		} catch (IllegalArgumentException e) {
			String contextString = "JobsController.getAllPendingJobs(), IllegalArgumentException, validateWeatherJobs() skipped";
			Logger.logAnalyticsEvent(contextString, ", ourJobCounter=" + jobCounter + ", stack...\n" + Utils.currentStackTrace() + ", caused by...\n" + Utils.stackTraceToString(e)  + "\nlog...\n" + Logger.getLogBuffer());
			return jobInfos;
		}
		return jobInfos;
	}

	public JobScheduler getJobScheduler() {
		return (JobScheduler) HostApp.geti().getContext().getSystemService("jobscheduler");
	}

	public boolean hasCurrentJob() {
		return currentJobActive;
	}

	public boolean hasForecastJob() {
		return forecastJobActive;
	}

	/**
	 * Identifies one wanted weather job. getKey() builds the same "locationId/requestId" string
	 * that updateJobs() derives from pending job extras. clientItem is left out, so a change of
	 * source alone does not replace an existing job.
	 */
	private static class JobKey {

		public String locationId;
		public String requestId;
		public String clientItem;

		public JobKey(String locationId, String requestId, String clientItem) {
			this.locationId = locationId;
			this.requestId = requestId;
			this.clientItem = clientItem;
		}

		public String getKey() {
			return this.locationId + "/" + this.requestId;
		}
	}
}
