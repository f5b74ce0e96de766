/*
 * Tests the location properties screen, which is started with a location id in its intent. The
 * first test renames a location through the "name" preference. It checks that the trimmed name
 * reaches the LocationInfo, the title and the result intent, that the rename is still reported
 * after a recreate, and that an empty name restores the server's name. The second test shows a
 * district through an AppModel location and waits for its weather. It then picks "yrno" in the
 * forecast and current preferences and checks that the weather request and the loaded weather both
 * use it.
 */
package yo.host.ui.location.properties;

import android.content.Intent;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import yo.app.model.AppModel;
import yo.host.HostApp;
import yo.host.ui.options.CustomListPreference;
import yo.lib.model.ModelTestSupport;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationPropertiesActivityTest {

	@Test
	public void renamingALocationNamesItAndTellsTheCaller() throws Exception {
		// The class has no @Before, so each test prepares the model itself.
		ModelTestSupport.setUp();
		LocationInfo info = ModelTestSupport.putLocation("2988507");
		// The server's name is kept here to compare against after the rename to an empty name.
		String serverName = info.getName();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationPropertiesActivity.class)
				.putExtra("extra_location_id", info.getId())
				.putExtra("extra_is_home", false);
		// setup() takes the activity through create, start and resume, so its preference fragment
		// exists before it is looked up.
		ActivityController<LocationPropertiesActivity> controller = Robolectric.buildActivity(LocationPropertiesActivity.class, intent).setup();
		LocationPropertiesActivity activity = controller.get();
		EditTextPreference name = ((PreferenceFragmentCompat) activity.getFragment()).findPreference("name");
		assertEquals(serverName, name.getText());

		// callChangeListener runs the preference's change listener as a user edit would, and true
		// means the change was accepted. The spaces around "  Cottage " are trimmed on the way to
		// the location.
		assertTrue(name.callChangeListener("  Cottage "));
		assertEquals("Cottage", info.getName());
		assertEquals("Cottage", activity.getTitle().toString());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(info.getId(), result.getStringExtra("extra_location_id"));
		assertTrue(result.getBooleanExtra("extra_location_renamed", false));
		assertFalse(result.getBooleanExtra("exta_location_changed", true));
		// the screen made again, as a rotation does, still tells of the rename
		activity = controller.recreate().get();
		assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("extra_location_renamed", false));
		// The preference is looked up again because the earlier one belongs to the destroyed
		// activity's fragment.
		name = ((PreferenceFragmentCompat) activity.getFragment()).findPreference("name");

		// an empty name gives the server's name back
		name.callChangeListener("");
		assertEquals(serverName, info.getName());
	}

	@Test
	public void aProviderChosenForADistrictIsTheOneItsWeatherIsLoadedFrom() throws Exception {
		ModelTestSupport.setUp();
		ModelTestSupport.putLocation("2988507");
		LocationInfo district = ModelTestSupport.putLocation("2988305");
		// the district shown, its weather from the default provider
		LocationManager locations = HostApp.geti().getModel().getLocationManager();
		// A fresh AppModel shows the district: its location is given the district's id and
		// applied, then setPlay(true) lets it load weather.
		AppModel app = new AppModel("test");
		Location shown = app.getLocation();
		shown.setId(district.getId());
		shown.apply();
		app.setPlay(true);
		// runUntil polls until the current weather carries a provider id, which means a response
		// has arrived.
		ModelTestSupport.runUntil("the district's weather", () -> shown.weather.current.getLastResponseProviderId() != null);
		// The first response does not come from "yrno", so the later wait shows a real switch.
		assertNotEquals("yrno", shown.weather.current.getLastResponseProviderId());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocationPropertiesActivity.class)
				.putExtra("extra_location_id", district.getId());
		LocationPropertiesActivity activity = Robolectric.buildActivity(LocationPropertiesActivity.class, intent).setup().get();
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getFragment();
		assertTrue(((CustomListPreference) fragment.findPreference("forecast")).callChangeListener("yrno"));
		// Choosing "yrno" for the forecast changes the provider the location manager puts into a
		// new forecast request for this district.
		assertEquals("yrno", locations.createWeatherRequest(district.getId(), "forecast").getProviderId());
		assertTrue(((CustomListPreference) fragment.findPreference("current")).callChangeListener("yrno"));
		// The wait ends only when the shown location's current weather reports "yrno", which needs
		// a new load after the choice.
		ModelTestSupport.runUntil("the shown district's weather from Yr.no", () -> "yrno".equals(shown.weather.current.getLastResponseProviderId()));
	}
}
