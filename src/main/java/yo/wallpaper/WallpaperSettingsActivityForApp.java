/*
 * Builds the settings screen in code. It has an install entry plus four wallpaper options
 * (landscape, sound, animation, parallax). The options are not persisted by the preferences.
 * onResume loads each value from WallpaperSettings, and onPreferenceChange writes each edit
 * straight back. The fragment is the listener for every preference: clicks go to
 * onPreferenceClick, changes to onPreferenceChange.
 */
package yo.wallpaper;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import rs.lib.locale.Platform;

import yo.host.HostApp;
import yo.host.ui.options.BaseSettingsFragment;
import yo.lib.android.BaseActivity;
import yo.lib.gl.builtin.NativeLandscapes;
import yo.wallpaper.model.settings.WallpaperSettings;

/**
 * The live wallpaper's settings: its landscape, sound, animation and tilt, also where the system's
 * wallpaper picker opens them. Opened from Settings ("inApp"), its install entry closes with result 7,
 * and the main screen opens the system's live wallpaper chooser.
 */
public class WallpaperSettingsActivityForApp extends BaseActivity {
	public static final int RESULT_INSTALL = 7;

	public static class WallpaperSettingsFragment extends BaseSettingsFragment {

		@Override
		protected void onCreatePreferences(Bundle savedInstanceState) {
			PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(requireContext());
			Preference installPreference = new Preference(requireContext());
			installPreference.setKey("install");
			// The entry is an action, not a setting, so nothing is stored under its key.
			installPreference.setPersistent(false);
			installPreference.setTitle(Platform.localize("Set as wallpaper"));
			installPreference.setOnPreferenceClickListener(this);
			screen.addPreference(installPreference);

			// the wallpaper's own options, which the running wallpaper reads as they change
			ListPreference landscapePreference = new ListPreference(requireContext());
			landscapePreference.setKey("wallpaper_landscape");
			landscapePreference.setTitle(Platform.localize("Landscape"));
			// Slot 0 is the "location's landscape" choice, so the native landscapes shift up by
			// one: with 5 specs there are 6 entries, and spec 2 sits at index 3.
			String[] names = new String[NativeLandscapes.specs.length + 1];
			String[] ids = new String[names.length];
			names[0] = Platform.localize("Location's landscape");
			// A ListPreference value cannot stand for "no landscape", so the empty string marks
			// it. onPreferenceChange turns it back into null, and onResume turns null into it.
			ids[0] = "";
			for (int i = 1; i < names.length; i++) {
				names[i] = NativeLandscapes.specs[i - 1].name;
				ids[i] = NativeLandscapes.specs[i - 1].getId();
			}
			landscapePreference.setEntries(names);
			landscapePreference.setEntryValues(ids);
			landscapePreference.setSummaryProvider(ListPreference.SimpleSummaryProvider.getInstance());
			addOption(screen, landscapePreference);
			SeekBarPreference soundPreference = new SeekBarPreference(requireContext());
			soundPreference.setKey("wallpaper_sound_volume");
			soundPreference.setTitle(Platform.localize("Sound"));
			// The bar runs 0 to 100, a percentage of WallpaperSettings' 0 to 1 volume.
			soundPreference.setMax(100);
			addOption(screen, soundPreference);
			SwitchPreferenceCompat animationPreference = new SwitchPreferenceCompat(requireContext());
			animationPreference.setKey("wallpaper_animation");
			animationPreference.setTitle(Platform.localize("Animation"));
			addOption(screen, animationPreference);
			SwitchPreferenceCompat tiltPreference = new SwitchPreferenceCompat(requireContext());
			tiltPreference.setKey("wallpaper_orientation_tracking");
			tiltPreference.setTitle(Platform.localize("Parallax effect"));
			addOption(screen, tiltPreference);
			setPreferenceScreen(screen);
		}

		/**
		 * The values are WallpaperSettings' own, not kept by the preference: it reads none when added.
		 */
		private void addOption(PreferenceScreen screen, Preference preference) {
			// The key must still be set before this call, because onPreferenceChange tells the
			// options apart by key.
			preference.setPersistent(false);
			preference.setOnPreferenceChangeListener(this);
			screen.addPreference(preference);
		}

		@Override
		public void onResume() {
			super.onResume();
			// Never null here: onCreatePreferences always adds the entry with this key before the
			// fragment resumes.
			Preference installPreference = findPreference("install");
			boolean installed = HostApp.getInstance().isWallpaperInstalled();
			installPreference.setSummary(installed ? Platform.localize("Wallpaper is installed") : null);
			// Outside the app's settings there is no main screen to open the chooser.
			installPreference.setVisible(getActivity().getIntent().getBooleanExtra("inApp", false));
			// The values are read again on each resume because the preferences keep none of their
			// own, so returning to the screen shows the current settings.
			String landscapeId = WallpaperSettings.getLandscapeId();
			((ListPreference) findPreference("wallpaper_landscape")).setValue(landscapeId == null ? "" : landscapeId);
			((SeekBarPreference) findPreference("wallpaper_sound_volume")).setValue(Math.round(WallpaperSettings.getSoundVolume() * 100));
			((SwitchPreferenceCompat) findPreference("wallpaper_animation")).setChecked(WallpaperSettings.isAnimationEnabled());
			((SwitchPreferenceCompat) findPreference("wallpaper_orientation_tracking")).setChecked(WallpaperSettings.isOrientationTrackingEnabled());
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			String key = preference.getKey();
			if ("wallpaper_landscape".equals(key)) {
				// Any non-empty value is a landscape id. The empty string clears the pinned
				// landscape back to null.
				WallpaperSettings.setLandscapeId("".equals(value) ? null : (String) value);
			} else if ("wallpaper_sound_volume".equals(key)) {
				// The seek bar delivers an Integer, so 37 is stored as 0.37.
				WallpaperSettings.setSoundVolume((Integer) value / 100f);
			} else if ("wallpaper_animation".equals(key)) {
				WallpaperSettings.setAnimationEnabled((Boolean) value);
			} else if ("wallpaper_orientation_tracking".equals(key)) {
				WallpaperSettings.setOrientationTrackingEnabled((Boolean) value);
			}
			// Returning true lets the preference take the new value, so the widget shows it
			// without waiting for onResume.
			return true;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			if (!"install".equals(preference.getKey())) {
				// False leaves the click to default handling. Only the install entry has a click
				// meaning here.
				return false;
			}
			// The caller learns from RESULT_INSTALL to open the system's chooser, since this
			// screen cannot do so itself.
			getActivity().setResult(RESULT_INSTALL);
			getActivity().finish();
			return true;
		}
	}

	public WallpaperSettingsActivityForApp() {
		// The fragment is placed in the activity's content view, the container given here.
		super(HostApp.getInstance().config, android.R.id.content);
	}

	@Override
	protected void doCreate(Bundle savedInstanceState) {
		// The title is the fixed word "Android" before the localized word for "Wallpaper".
		setTitle("Android " + Platform.localize("Wallpaper"));
	}

	@Override
	protected Fragment createFragment(Bundle savedInstanceState) {
		return new WallpaperSettingsFragment();
	}
}
