/*
 * Binds two mini home-screen widgets, one with no location option and one set to Dubai, whose
 * current weather is loaded before they are drawn. It then starts the main screen and checks that
 * home resolves to the place found for the IP, with the village landscape and a real temperature.
 * Widget 1 then catches up to home's temperature while widget 2 keeps Dubai's. The test also
 * checks that the app-indexing view action ends on stop and starts again on restart, for home and
 * then for Paris. A second launch of the main activity finishes itself.
 */
package yo.activity;

import android.app.Instrumentation;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.firebase.appindexing.FirebaseUserActions;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;
import yo.app.model.AppModel;
import yo.host.HostApp;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUtil;
import yo.widget.small.MiniWidgetProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Runs after the test even when an assertion fails, so no server is left running.
	 */
	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void theLauncherOpensHomeWithItsLandscapeAndWeatherAndASecondLaunchCloses() throws Exception {
		// mini widgets placed on home and on Dubai (its weather loaded by its job) keep theirs
		ModelTestSupport.setUp();
		Context context = RuntimeEnvironment.getApplication();
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		ComponentName provider = new ComponentName(context, MiniWidgetProvider.class);
		// The id returned is the stored location id, which the widget's options carry.
		String dubai = ModelTestSupport.putLocation("292223").getId();
		WeatherLoadTask load = new WeatherLoadTask(new WeatherRequest(dubai, "current"));
		load.start();
		// Dubai's weather is loaded first, so its widget can show a number rather than an empty
		// temperature.
		ModelTestSupport.runUntilFinished(load);
		// Widget ids 1 and 2 are bound to the mini widget provider. Only id 2 is given a location
		// below; id 1 is later expected to show home.
		shadowOf(manager).bindAppWidgetId(1, provider);
		shadowOf(manager).bindAppWidgetId(2, provider);
		Bundle options = new Bundle();
		options.putString(MiniWidgetProvider.EXTRA_LOCATION_ID, dubai);
		manager.updateAppWidgetOptions(2, options);
		// One update broadcast carrying both ids asks the provider to draw both widgets.
		context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {1, 2}));
		// The pattern accepts texts such as "27°" or "-3°", and rejects "" (not drawn yet) and
		// "?".
		ModelTestSupport.runUntil("Dubai's widget drawn", () -> widgetText(manager, 2).matches("-?\\d+°"));
		String dubaiTemperature = widgetText(manager, 2);

		MainFragment fragment = RunApp.start();
		AppModel model = fragment.getAppController().getModel();
		// without Play services home is the place the server finds for the IP
		assertEquals(Location.ID_HOME, model.getLocation().getId());
		// Home keeps the id Location.ID_HOME and resolves to the id of the IP location info.
		assertEquals(HostApp.geti().getModel().getLocationManager().getIpLocationInfo().getLocationId(), model.getLocation().getResolvedId());
		assertEquals("com.yowindow.village", fragment.getAppController().getAppView().stageView.yoStage.getLandscape().info.getId());
		RunApp.waitForWeather(model);
		assertFalse("the wait screen faded out", fragment.getAppController().getAppView().waitScreen.isVisible());
		// The assertion rejects "?", which is what the formatter shows when no weather is
		// available.
		assertNotEquals("?", WeatherUtil.formatTemperature(model.getMomentModel().weather, true));
		// The flags used here differ from the check above. This is the form that the home widget's
		// temperature field is compared against.
		String home = WeatherUtil.formatTemperature(model.getMomentModel().weather, false, true);
		ModelTestSupport.runUntil("home's widget shows " + home, () -> home.equals(widgetText(manager, 1)));
		// Starting the main screen leaves Dubai's widget showing the temperature it drew first.
		assertEquals(dubaiTemperature, widgetText(manager, 2));

		// after a stop and a start the location's view action starts again: home, then a second place
		viewActionAfterRestart(fragment, "http://weather.example/weather.php");
		LocationManager locations = HostApp.geti().getModel().getLocationManager();
		String paris = ModelTestSupport.putLocation("2988507").getId();
		locations.selectLocation(paris);
		// The selection is applied before the restart, so the view action started afterwards
		// carries Paris's id in its query.
		locations.apply();
		viewActionAfterRestart(fragment, "http://weather.example/weather.php?location_id=" + paris);

		// The activity is only created: since a main screen already runs, the new instance
		// finishes at once.
		MainActivity second = Robolectric.buildActivity(MainActivity.class).create().get();
		assertTrue("a duplicate launch closes", second.isFinishing());
	}

	/**
	 * Returns "" when the provider has not drawn the widget yet, so the polling in runUntil keeps
	 * waiting instead of failing on null.
	 */
	private static String widgetText(AppWidgetManager manager, int id) {
		View view = shadowOf(manager).getViewFor(id);
		return view == null ? "" : ((TextView) view.findViewById(yo.app.R.id.temperature)).getText().toString();
	}

	/**
	 * Waits for the action, then pauses and stops the activity in lifecycle order and checks the
	 * action ended. It then restarts, starts and resumes, and waits for the action to come back.
	 */
	private static void viewActionAfterRestart(MainFragment fragment, String url) {
		ModelTestSupport.runUntil("the view action of " + url, () -> hasViewAction(url));
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnPause(fragment.getActivity());
		instrumentation.callActivityOnStop(fragment.getActivity());
		assertFalse(hasViewAction(url));
		instrumentation.callActivityOnRestart(fragment.getActivity());
		instrumentation.callActivityOnStart(fragment.getActivity());
		instrumentation.callActivityOnResume(fragment.getActivity());
		ModelTestSupport.runUntil("the view action started again", () -> hasViewAction(url));
	}

	private static boolean hasViewAction(String url) {
		// URLs are compared exactly, so home's URL without a query does not match the one with
		// Paris's id.
		return FirebaseUserActions.getInstance().getActive().stream().anyMatch(a -> a.url.equals(url));
	}
}
