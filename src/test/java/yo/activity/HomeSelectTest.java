/*
 * Drives the app through picking Paris as the fixed home from the location organizer, then checks
 * the home row shows it with weather. The test starts the main screen, shows Paris, and opens the
 * organizer. The home row's menu leads to the search screen, which Robolectric does not launch on
 * its own, so the test builds that activity from the captured intent, clicks the first result and
 * hands the result back by hand. It then checks the location manager's fixed home and recents,
 * lays out the suggestion list, clicks the home row and waits for Paris with a Fahrenheit
 * temperature.
 */
package yo.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;
import yo.app.R;
import yo.host.HostApp;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.host.ui.location.organizer.LocationSearchControllerTest;
import yo.host.ui.location.organizer.LocationSearchView;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.ModelTestSupport.runClockUntil;

/**
 * A place already shown, chosen as home in the location organizer (its own JVM: one main screen
 * a process).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeSelectTest {

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void parisChosenThroughSelectLocationShowsItsWeatherAsHome() throws Exception {
		MainFragment fragment = RunApp.start();
		LocationSwitchTest.pick(fragment, "Paris");
		// Both the name and the hidden wait screen are needed: the location can already carry the
		// new name while the wait screen is still up.
		runClockUntil(30000, "Paris shown", () -> "Paris".equals(fragment.getAppController().getModel().getLocation().getInfo().getName())
				&& !fragment.getAppController().getAppView().waitScreen.isVisible());
		MainMenuTest.idle(10);

		// the home row's "use current location" without the permission -> Select location
		fragment.openLocationOrganizer();
		runClockUntil(20000, "the organizer", () -> fragment.getView().findViewById(R.id.search_view_root) != null);
		LocationSearchView view = fragment.getView().findViewById(R.id.search_view_root);
		LocationSearchControllerTest.useCurrentLocationMenuItem(view, 1);
		RecyclerView list = view.findViewById(R.id.suggestion_list);

		// the search screen: Paris searched and picked
		Intent search = shadowOf(fragment.getActivity()).getNextStartedActivity();
		// The "query" extra gives the search its text, so no typing is simulated.
		LocationSearchActivity activity = Robolectric.buildActivity(LocationSearchActivity.class, search.putExtra("query", "Paris")).setup().get();
		ListView rows = activity.findViewById(R.id.list);
		runClockUntil(20000, "Paris found", () -> rows.getAdapter().getCount() > 0);
		shadowOf(rows).performItemClick(0);
		// Hands the search activity's result code and intent back to the main activity, as the
		// system would once the search screen finishes.
		shadowOf(fragment.getActivity()).receiveResult(search, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());

		LocationManager manager = HostApp.geti().getModel().getLocationManager();
		// The id the test expects for Paris must become the fixed home and must not also be put
		// among the recent locations.
		assertEquals("gn:2988507", manager.getFixedHomeId());
		assertFalse("home is no recent", manager.hasRecent("gn:2988507"));
		// the home row taken: home shows Paris with its temperature
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		list.findViewHolderForAdapterPosition(0).itemView.performClick();
		Location location = fragment.getAppController().getModel().getLocation();
		MomentModel moment = fragment.getAppController().getModel().getMomentModel();
		// Waits until the shown location is the home, its moment has weather and the wait screen
		// has gone, so the name and temperature checks read settled values.
		runClockUntil(30000, "home's temperature", () -> location.isHome() && moment.weather.have
				&& !fragment.getAppController().getAppView().waitScreen.isVisible());
		assertEquals("Paris", location.getInfo().getName());
		// The temperature is formatted with its unit, and the test expects the Fahrenheit sign at
		// the end.
		assertTrue(WeatherUtil.formatTemperature(moment.weather, true).endsWith("°F"));
	}
}
