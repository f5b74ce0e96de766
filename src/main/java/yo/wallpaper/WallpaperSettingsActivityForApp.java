package yo.wallpaper;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import rs.lib.locale.Platform;

import yo.host.HostApp;
import yo.host.ui.options.BaseSettingsFragment;
import yo.lib.android.BaseActivity;

/**
 * The live wallpaper entry of the app's settings. Opened from Settings ("inApp"), its install
 * entry closes with result 7, and the main screen opens the system's live wallpaper chooser.
 */
public class WallpaperSettingsActivityForApp extends BaseActivity {
	public static final int RESULT_INSTALL = 7;

	public static class WallpaperSettingsFragment extends BaseSettingsFragment {

		@Override
		protected void onCreatePreferences(Bundle savedInstanceState) {
			PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(requireContext());
			Preference installPreference = new Preference(requireContext());
			installPreference.setKey("install");
			installPreference.setPersistent(false);
			installPreference.setTitle(Platform.localize("Set as wallpaper"));
			installPreference.setOnPreferenceClickListener(this);
			screen.addPreference(installPreference);
			setPreferenceScreen(screen);
		}

		@Override
		public void onResume() {
			super.onResume();
			Preference installPreference = findPreference("install");
			boolean installed = HostApp.getInstance().isWallpaperInstalled();
			installPreference.setSummary(installed ? Platform.localize("Wallpaper is installed") : null);
			// Outside the app's settings there is no main screen to open the chooser.
			installPreference.setVisible(getActivity().getIntent().getBooleanExtra("inApp", false));
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			if (!"install".equals(preference.getKey())) {
				return false;
			}
			getActivity().setResult(RESULT_INSTALL);
			getActivity().finish();
			return true;
		}
	}

	public WallpaperSettingsActivityForApp() {
		super(HostApp.getInstance().config, android.R.id.content);
	}

	@Override
	protected void doCreate(Bundle savedInstanceState) {
		setTitle("Android " + Platform.localize("Wallpaper"));
	}

	@Override
	protected Fragment createFragment(Bundle savedInstanceState) {
		return new WallpaperSettingsFragment();
	}
}
