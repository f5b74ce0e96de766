package yo.host.ui.location.properties;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import rs.lib.geo.EarthPosition;
import stubs.server.StandInServer;
import yo.app.R;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.StationInfo;

import static yo.lib.model.ModelTestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StationListActivityTest {

	@Test
	public void stationsAndTheirWeatherComeFromTheServerAndThePickedStationIsReturned() throws Exception {
		ModelTestSupport.setUp();
		LocationInfo info = ModelTestSupport.putLocation("2643743");
		EarthPosition position = info.getEarthPosition();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StationListActivity.class)
				.putExtra("extraLocationId", info.getId())
				.putExtra("extraLatitudeId", position.getLatitude())
				.putExtra("extraLongitudeId", position.getLongitude())
				.putExtra("extraServerScriptUrl", StandInServer.baseUrl());
		StationListActivity activity = Robolectric.buildActivity(StationListActivity.class, intent).setup().get();
		ListView list = activity.findViewById(R.id.station_list);
		ListAdapter adapter = list.getAdapter();
		// The wait is for more than one row because row 1 is the one drawn and clicked below.
		runUntil("timed out", () -> adapter.getCount() > 1);
		assertEquals(View.VISIBLE, list.getVisibility());

		// a drawn row asks for its station's weather and then shows its temperature
		adapter.getView(1, null, list);
		// Each poll builds row 1 again, so the check sees a view that reflects weather loaded
		// since the last poll.
		runUntil("timed out", () -> adapter.getView(1, null, list).findViewById(R.id.temperature).getVisibility() == View.VISIBLE);

		// Clicking row 1 picks that station, which finishes the screen with a result.
		shadowOf(list).performItemClick(1);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("metar", result.getStringExtra("extraProviderId"));
		StationInfo station = StationInfo.fromJson(new org.json.JSONObject(result.getStringExtra("extraStationJson")));
		// The station id extra carries a "pws:" prefix for a personal weather station and is the
		// bare id otherwise.
		assertEquals(result.getStringExtra("extraStationId"), station.isPws() ? "pws:" + station.getId() : station.getId());
	}
}
