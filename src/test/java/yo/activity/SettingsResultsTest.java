/*
 * Drives the main screen through the results that settings can close with, and checks what it does
 * with each. Code 7 opens the system live wallpaper chooser, aimed at the app's Wallpaper service.
 * The code returned by the daydream entry opens the system dream settings only once something
 * resolves that action. A cancelled settings screen still applies its full screen, brightness and
 * volume changes. Each round opens the options activity from the fragment, hands the main activity
 * a result for the intent it actually started, and idles the main looper so the result is handled
 * before the asserts.
 */
package yo.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.WindowManager;

import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import stubs.server.StandInServer;
import yo.daydream.DreamSettingsActivityForApp;
import yo.host.model.options.AppPreferences;
import yo.host.ui.options.BaseSettingsFragment;
import yo.host.ui.options.SettingsActivity;
import yo.host.ui.options.SoundPreference;
import yo.wallpaper.Wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the main screen opens when settings close with a request (its own JVM: one main screen a
 * process).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsResultsTest {

	@After
	public void stopServer() {
		StandInServer.stop();
	}

	@Test
	public void settingsOpenTheSystemWallpaperChooserOnTheAppsServiceAndTheDreamSettingsWhereThereAreAny() throws Exception {
		// Full screen is on from the start, so turning it off later shows up as the flag being
		// cleared from the window.
		AppPreferences.setFullScreen(true);
		MainFragment fragment = RunApp.start();
		ShadowActivity main = shadowOf(fragment.getActivity());

		// the wallpaper entry closes settings with 7: the system chooser, preselected to the service
		settingsCloseWith(fragment, 7);
		Intent chooser = main.getNextStartedActivity();
		assertEquals("android.service.wallpaper.CHANGE_LIVE_WALLPAPER", chooser.getAction());
		// The chooser names the service through this extra. The next two checks require that it is
		// the Wallpaper class and that the package manager knows it as a service, not only by
		// name.
		ComponentName service = chooser.getParcelableExtra("android.service.wallpaper.extra.LIVE_WALLPAPER_COMPONENT");
		assertEquals(Wallpaper.class.getName(), service.getClassName());
		assertNotNull(fragment.getActivity().getPackageManager().getServiceInfo(service, 0));

		// the daydream entry closes with 6; with no system dream settings nothing opens
		DreamSettingsActivityForApp dream = Robolectric.buildActivity(DreamSettingsActivityForApp.class).setup().get();
		Preference select = ((BaseSettingsFragment) dream.getFragment()).findPreference("select_dream");
		select.getOnPreferenceClickListener().onPreferenceClick(select);
		// The code is taken from the dream settings activity's own result rather than written
		// here, so this follows whatever code its select_dream entry closes with.
		int code = shadowOf(dream).getResultCode();
		settingsCloseWith(fragment, code);
		// Nothing resolves the dream settings action yet, so the same result starts nothing.
		assertNull(main.getNextStartedActivity());

		ResolveInfo settings = new ResolveInfo();
		settings.activityInfo = new ActivityInfo();
		settings.activityInfo.packageName = "com.android.settings";
		settings.activityInfo.name = "DreamSettings";
		Intent dreamSettings = new Intent("android.settings.DREAM_SETTINGS");
		// A resolver for android.settings.DREAM_SETTINGS is registered, so the same result code
		// now finds an activity to start.
		shadowOf(fragment.getActivity().getPackageManager()).addResolveInfoForIntent(dreamSettings, settings);
		settingsCloseWith(fragment, code);
		assertEquals(dreamSettings.getAction(), main.getNextStartedActivity().getAction());

		// full screen turned off shows the status bar again; a brightness and a volume set are applied to the main
		// screen, and shown as set when settings open again
		int fullScreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		// Confirms that the full screen preference set before the start reached the window flags.
		assertEquals(fullScreen, fragment.getActivity().getWindow().getAttributes().flags & fullScreen);
		fragment.openOptionsActivity();
		Intent open = main.getNextStartedActivity();
		ActivityController<SettingsActivity> settingsScreen = Robolectric.buildActivity(SettingsActivity.class, open).setup();
		BaseSettingsFragment screen = (BaseSettingsFragment) settingsScreen.get().getFragment();
		((SwitchPreferenceCompat) screen.findPreference("full_screen")).performClick();
		((SeekBarPreference) screen.findPreference("brightness")).setValue(53);
		((SoundPreference) screen.findPreference("sound")).setProgress(53);
		settingsScreen.pause().stop();
		// The result is a cancel, like a back press, yet the three changes are expected on the
		// main screen afterwards.
		main.receiveResult(open, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, fragment.getActivity().getWindow().getAttributes().flags & fullScreen);
		// A value of 53 on the brightness seek bar and on the sound preference is expected as 0.53
		// for both window brightness and volume.
		assertEquals(0.53f, fragment.getActivity().getWindow().getAttributes().screenBrightness, 0.001f);
		assertEquals(0.53f, fragment.getAppController().getSoundManager().getVolume(), 0.001f);
		fragment.openOptionsActivity();
		// A fresh settings screen reads back what was stored, so both entries show 53 again.
		screen = (BaseSettingsFragment) Robolectric.buildActivity(SettingsActivity.class, main.getNextStartedActivity()).setup().get().getFragment();
		assertEquals(53, ((SeekBarPreference) screen.findPreference("brightness")).getValue());
		assertEquals(53, ((SoundPreference) screen.findPreference("sound")).getProgress());
	}

	/**
	 * Replies to the intent the fragment really started, so the result matches the request it
	 * made. Idling the main looper lets the fragment handle the result before the caller checks
	 * what was started.
	 */
	private static void settingsCloseWith(MainFragment fragment, int resultCode) {
		ShadowActivity main = shadowOf(fragment.getActivity());
		fragment.openOptionsActivity();
		main.receiveResult(main.getNextStartedActivity(), resultCode, null);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
