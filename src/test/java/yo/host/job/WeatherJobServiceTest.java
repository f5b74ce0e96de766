/*
 * Runs the app's job scheduling against Robolectric's JobScheduler and drives the job services by
 * hand. The tests find pending jobs by the class name of the service they target. They build that
 * service with Robolectric and call onStartJob with JobParameters made by reflection. Then they
 * idle the main looper until the shadow reports the job finished, and read whether it asked to be
 * rescheduled. setUp prepares the model through ModelTestSupport and stores the Paris location
 * that the widget test relies on.
 */
package yo.host.job;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.View;
import android.widget.TextView;

import androidx.work.impl.background.systemjob.SystemJobService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StandInServer;
import yo.app.R;
import yo.host.HostApp;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.widget.WidgetInfo;
import yo.widget.small.MiniWidgetProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeatherJobServiceTest {
	private static final String PARIS = "gn:2988507";

	@Before
	public void setUp() throws Exception {
		ModelTestSupport.setUp();
		ModelTestSupport.putLocation("2988507");
	}

	/**
	 * Ids of the pending jobs whose service is SystemJobService, in the scheduler's order, so two
	 * snapshots can be compared with equals.
	 */
	private static List<Integer> workManagerJobIds(JobScheduler scheduler) {
		List<Integer> ids = new ArrayList<>();
		for (JobInfo job : scheduler.getAllPendingJobs()) {
			if (job.getService().getClassName().equals(SystemJobService.class.getName())) ids.add(job.getId());
		}
		return ids;
	}

	@Test
	public void theGeoLocationDownloadJobLeavesWorkManagersJobsAlone() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// the start enqueues the weather cache purge and the showcase check; a device runs them through the declared SystemJobService
		ModelTestSupport.runUntil("WorkManager's jobs not scheduled", () -> workManagerJobIds(scheduler).size() == 2);
		assertTrue(context.getPackageManager().getServiceInfo(new ComponentName(context, SystemJobService.class), 0).exported);
		// Snapshot taken once WorkManager's two jobs are in. Both later checks compare against it,
		// so starting or cancelling the geo location job must neither replace nor cancel them.
		List<Integer> workIds = workManagerJobIds(scheduler);
		JobsController controller = HostApp.geti().getJobsController();
		controller.downloadGeoLocationInfo(48.85, 2.35, "backgroundDownloader");
		assertTrue(controller.hasGeoLocationJob());
		assertEquals(workIds, workManagerJobIds(scheduler));
		controller.cancelGeoLocationJob();
		assertFalse(controller.hasGeoLocationJob());
		assertEquals(workIds, workManagerJobIds(scheduler));
	}

	@Test
	public void aGeoLocationDownloadTheServerFailsEndsItsJobAndAsksForARetry() throws Exception {
		JobsController controller = HostApp.geti().getJobsController();
		controller.downloadGeoLocationInfo(48.85, 2.35, "backgroundDownloader");
		// The pending geo location job; its id and extras feed the JobParameters built for the
		// service.
		JobInfo job = controller.findPendingJob2(1);
		// With failNext(10) set, the download the job starts is expected to fail; the value is set
		// back to 0 only after the job has finished.
		StandInServer.failNext(10);
		DownloadGeoLocationInfoJobService service = Robolectric.buildService(DownloadGeoLocationInfoJobService.class).create().get();
		// true from onStartJob means the work goes on asynchronously and ends with a jobFinished
		// call, which the shadow records.
		assertTrue(service.onStartJob(params(job.getId(), job.getExtras())));
		awaitFinished(service, 15000);
		StandInServer.failNext(0);
		// The shadow's reschedule flag is the second argument the service passed to jobFinished.
		assertTrue(shadowOf(service).getIsRescheduleNeeded());
	}

	@Test
	public void aWidgetsLocationGetsPeriodicJobsThatLoadItsWeather() throws Exception {
		// Adding the widget is what schedules its jobs; the loop below keeps only those whose
		// service is WeatherJobService.
		HostApp.geti().getModel().getWidgetController().add(new WidgetInfo(7, PARIS, 3));
		JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
		List<JobInfo> jobs = new ArrayList<>();
		for (JobInfo job : scheduler.getAllPendingJobs()) {
			if (job.getService().getClassName().equals(WeatherJobService.class.getName())) jobs.add(job);
		}
		assertEquals("current and forecast (layout 3 shows a forecast)", 2, jobs.size());
		JobInfo current = null;
		for (JobInfo job : jobs) {
			assertTrue(job.isPeriodic());
			assertEquals(PARIS, job.getExtras().getString("locationId"));
			// Of the two jobs, the one whose requestId extra is "current"; its extras carry the
			// location and request the service reads.
			if ("current".equals(job.getExtras().getString("requestId"))) current = job;
		}

		WeatherRequest request = new WeatherRequest(PARIS, "current");
		WeatherCacheEntity cached = WeatherManager.geti().getCache().getEntity(request, false);
		// Dropping any cached current weather forces the job to download it, so the updated entity
		// checked at the end can only come from this run.
		if (cached != null) WeatherManager.geti().getCache().removeEntity(cached);
		WeatherJobService service = Robolectric.buildService(WeatherJobService.class).create().get();
		assertTrue(service.onStartJob(params(current.getId(), current.getExtras())));
		awaitFinished(service, 20000);
		assertFalse("loaded, no reschedule", shadowOf(service).getIsRescheduleNeeded());
		WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity(request, false);
		assertTrue(entity != null && entity.isUpdated());
	}

	@Test
	public void aWidgetPlacedBeforeItsWeatherIsCachedShowsItOnceItsJobHasLoadedIt() throws Exception {
		View widget = placeWidget(8);
		// Before any weather is cached, the widget shows "?" for the temperature and hides the
		// weather icon.
		ModelTestSupport.runUntil("the widget not drawn", () -> "?".equals(((TextView) widget.findViewById(R.id.temperature)).getText().toString()));
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.weather_icon).getVisibility());
		JobInfo job = weatherJobs().get(0);
		// The first pending weather job is started directly rather than waiting for the scheduler;
		// the widget then has to redraw with no further call from the test.
		assertTrue(Robolectric.buildService(WeatherJobService.class).create().get().onStartJob(params(job.getId(), job.getExtras())));
		// The pattern accepts an optional minus sign, digits and a degree sign, such as "21°" or
		// "-4°".
		ModelTestSupport.runUntil("no temperature", () -> ((TextView) widget.findViewById(R.id.temperature)).getText().toString().matches("-?\\d+°"));
		assertEquals(View.VISIBLE, widget.findViewById(R.id.weather_icon).getVisibility());
	}

	@Test
	public void aNewProcessKeepsThePlacedWidgetsJobs() throws Exception {
		placeWidget(9);
		List<JobInfo> jobs = weatherJobs();
		assertEquals(1, jobs.size());
		// a new process: its entries are gone, the jobs the system keeps are still there
		HostApp.geti().getModel().getWidgetController().getWidgetInfos().clear();
		// The widget entries were just cleared while the JobScheduler keeps its jobs, as in a new
		// process; the provider and a fresh JobsController now start again.
		MiniWidgetProvider.start(RuntimeEnvironment.getApplication());
		new JobsController().start();
		// The job found after the restart has the same id as the one scheduled for the placed
		// widget.
		assertEquals(jobs.get(0).getId(), weatherJobs().get(0).getId());
	}

	/**
	 * A mini widget on Dubai (a place whose weather no other test loads), placed by the launcher.
	 */
	private static View placeWidget(int id) {
		// Stores Dubai's location so that the widget's location id below resolves.
		ModelTestSupport.putLocation("292223");
		Context context = RuntimeEnvironment.getApplication();
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		ComponentName provider = new ComponentName(context, MiniWidgetProvider.class);
		// Binds the id to MiniWidgetProvider as a launcher would, so the manager can later return
		// the view for it.
		shadowOf(manager).bindAppWidgetId(id, provider);
		Bundle options = new Bundle();
		// The location the widget shows is passed as an option under the provider's own key.
		options.putString(MiniWidgetProvider.EXTRA_LOCATION_ID, "gn:292223");
		manager.updateAppWidgetOptions(id, options);
		// The update broadcast a launcher sends, addressed to the provider with just this id.
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
		// Runs the broadcast and whatever the provider posts to the main looper, so the view read
		// next is drawn.
		shadowOf(Looper.getMainLooper()).idle();
		// The view built from what the provider last set for this id.
		return shadowOf(manager).getViewFor(id);
	}

	private static List<JobInfo> weatherJobs() {
		List<JobInfo> jobs = new ArrayList<>();
		for (JobInfo job : RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getAllPendingJobs()) {
			if (job.getService().getClassName().equals(WeatherJobService.class.getName())) jobs.add(job);
		}
		return jobs;
	}

	private static void awaitFinished(JobService service, long timeoutMs) throws InterruptedException {
		// Wall-clock deadline: the loop really sleeps, so time passes for work done off the main
		// thread.
		long deadline = System.currentTimeMillis() + timeoutMs;
		while (!shadowOf(service).getIsJobFinished()) {
			// Runs callbacks posted to the main thread, where the job's completion may be
			// delivered.
			shadowOf(Looper.getMainLooper()).idle();
			// fail throws, ending the test once the timeout passes without jobFinished.
			if (System.currentTimeMillis() > deadline) fail("job not finished");
			Thread.sleep(5);
		}
	}

	/**
	 * JobParameters as the system makes them (its constructor is hidden): the first int is the job
	 * id.
	 */
	private static JobParameters params(int jobId, PersistableBundle extras) throws Exception {
		// Picks the declared constructor with the most parameters and fills it by type, so no
		// exact signature is named.
		Constructor<?> best = null;
		for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
			if (best == null || c.getParameterCount() > best.getParameterCount()) best = c;
		}
		Class<?>[] types = best.getParameterTypes();
		Object[] args = new Object[types.length];
		boolean idSet = false;
		for (int i = 0; i < types.length; i++) {
			if (types[i] == int.class) {
				// Only the first int gets the job id; every later int is 0, and types other than
				// int, boolean and PersistableBundle stay null. For (int, PersistableBundle,
				// Bundle, boolean) this gives jobId, extras, null, false.
				args[i] = idSet ? 0 : jobId;
				idSet = true;
			} else if (types[i] == boolean.class) {
				args[i] = false;
			} else if (types[i] == PersistableBundle.class) {
				args[i] = extras;
			}
		}
		// Needed because the constructor is hidden from apps.
		best.setAccessible(true);
		return (JobParameters) best.newInstance(args);
	}
}
