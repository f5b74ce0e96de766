/*
 * Tests several settings screens by building each activity, finding a preference in its settings
 * fragment and driving it as a user would. It checks that the chosen units change how
 * UnitSystemManager formats temperatures and are stored for AppUnits.load. It checks that a
 * weather provider choice is read by a new WeatherManager, and that debug options are saved on
 * pause and shown again. It also checks that an advanced entry closes with result code 5, and that
 * the about page's JavaScript bridge turns debug on and closes the screen.
 */
package yo.host.ui.options;

import android.os.Looper;
import android.webkit.WebView;

import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;

import rs.lib.units.UnitSystemManager;
import yo.app.AppUnits;
import yo.app.R;
import yo.host.model.options.DebugOptions;
import yo.lib.model.weather.WeatherManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

	@Test
	public void unitsChosenOnTheUnitsScreenAreTheOnesTheWeatherIsFormattedIn() {
		UnitsSettingsActivity activity = Robolectric.buildActivity(UnitsSettingsActivity.class).setup().get();
		BaseSettingsFragment fragment = (BaseSettingsFragment) activity.getFragment();
		CustomListPreference units = fragment.findPreference("unit_system");
		assertTrue(units.callChangeListener("metric"));
		// Under metric, 20 degrees formats ending in "20°C". After the switch to "us" the same 20
		// becomes "68°F", since 20 × 9/5 + 32 = 68.
		assertTrue(UnitSystemManager.getInstance().format("temperature", 20f, true).endsWith("20°C"));
		assertTrue(units.callChangeListener("us"));
		assertTrue(UnitSystemManager.getInstance().format("temperature", 20f, true).endsWith("68°F"));
		assertEquals("us", AppUnits.getUnitSystemId());
		assertEquals("Imperial (USA)", AppUnits.getUnitsLabel());

		// a restart applies the stored choice
		UnitSystemManager.getInstance().switchUnitSystem("metric");
		// With the live system switched to metric, load() puts the stored "us" choice back.
		AppUnits.load();
		assertEquals("us", UnitSystemManager.getInstance().getUnitSystem().getId());
	}

	@Test
	public void theWeatherProviderChosenForAllLocationsOutlastsARestart() {
		WeatherSettingsActivity activity = Robolectric.buildActivity(WeatherSettingsActivity.class).setup().get();
		CustomListPreference current = ((BaseSettingsFragment) activity.getFragment()).findPreference("current");
		assertTrue(current.callChangeListener("metar"));
		// A newly made WeatherManager stands in for a restart and reports "metar" for current
		// weather.
		assertEquals("metar", new WeatherManager().getProviderId("current"));
	}

	@Test
	public void debugSettingsAreSavedOnPauseAndShownAgain() {
		ActivityController<DebugSettingsActivity> controller = Robolectric.buildActivity(DebugSettingsActivity.class).setup();
		BaseSettingsFragment fragment = (BaseSettingsFragment) controller.get().getFragment();
		((SwitchPreferenceCompat) fragment.findPreference("fps_counter")).setChecked(true);
		((CustomListPreference) fragment.findPreference("minimal_hours_to_fill_screen")).setValue("12");
		// Pause, stop and destroy end the screen the way leaving it would.
		controller.pause().stop().destroy();
		assertTrue(DebugOptions.isFpsCounterEnabled());
		assertEquals(12, DebugOptions.getMinimalHours());

		// A second, new activity shows the saved values: the switch is checked and the list's
		// summary reads "12".
		fragment = (BaseSettingsFragment) Robolectric.buildActivity(DebugSettingsActivity.class).setup().get().getFragment();
		assertTrue(((SwitchPreferenceCompat) fragment.findPreference("fps_counter")).isChecked());
		assertEquals("12", ((CustomListPreference) fragment.findPreference("minimal_hours_to_fill_screen")).getSummary().toString());
	}

	@Test
	public void advancedEntriesCloseWithTheCodeTheMainScreenActsOn() {
		AdvancedActivity activity = Robolectric.buildActivity(AdvancedActivity.class).setup().get();
		Preference landscapes = ((BaseSettingsFragment) activity.getFragment()).findPreference("landscapes");
		// The landscapes entry's click listener is called directly, as a tap would.
		landscapes.getOnPreferenceClickListener().onPreferenceClick(landscapes);
		// The screen finishes with result code 5.
		assertEquals(5, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aboutPagesJavaScriptBridgeSwitchesDebugAndCloses() throws Exception {
		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		WebView webView = activity.findViewById(R.id.web_content);
		// The page is loaded with loadDataWithBaseURL, and its HTML refers to the "javaApi"
		// bridge.
		assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("javaApi"));
		Object api = shadowOf(webView).getJavascriptInterface("javaApi");
		Method enableDebug = api.getClass().getMethod("enableDebug");
		// enableDebug is found by reflection on the bridge object's class, and setAccessible
		// allows the call even when that class is not public.
		enableDebug.setAccessible(true);
		assertFalse(DebugOptions.isDebugEnabled());
		enableDebug.invoke(api);
		// Idling the main looper runs anything the call posted, after which debug is on and the
		// activity is finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(DebugOptions.isDebugEnabled());
		assertTrue(activity.isFinishing());
	}
}
