/*
 * A settings screen with a single "Select Daydream" entry. Tapping it sets result 6 on the
 * activity and finishes it. Whoever started the activity acts on that result code.
 */
package yo.daydream;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import rs.lib.locale.Platform;

import yo.host.HostApp;
import yo.host.ui.options.BaseSettingsFragment;
import yo.lib.android.BaseActivity;

/**
 * The Daydream entry of the app's settings. Its entry closes with result 6, and the main screen
 * opens the system's dream settings, where the app is chosen as the daydream.
 */
public class DreamSettingsActivityForApp extends BaseActivity {
	public static final int RESULT_OPEN_DREAM_SETTINGS = 6;

	public static class DreamSettingsFragment extends BaseSettingsFragment {

		@Override
		protected void onCreatePreferences(Bundle savedInstanceState) {
			PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(requireContext());
			Preference selectPreference = new Preference(requireContext());
			selectPreference.setKey("select_dream");
			// Not persistent, so tapping stores no value; the entry acts only as a button.
			selectPreference.setPersistent(false);
			selectPreference.setTitle(Platform.localize("Select Daydream"));
			// Clicks reach onPreferenceClick below, which recognises this entry by its
			// "select_dream" key.
			selectPreference.setOnPreferenceClickListener(this);
			screen.addPreference(selectPreference);
			setPreferenceScreen(screen);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Any other preference is reported as unhandled.
			if (!"select_dream".equals(preference.getKey())) {
				return false;
			}
			// The result is set before finish so that it travels back with the closing activity.
			getActivity().setResult(RESULT_OPEN_DREAM_SETTINGS);
			getActivity().finish();
			return true;
		}
	}

	public DreamSettingsActivityForApp() {
		// The base activity gets the app's config and the window's content view as the container
		// for the fragment that createFragment returns.
		super(HostApp.getInstance().config, android.R.id.content);
	}

	@Override
	protected void doCreate(Bundle savedInstanceState) {
		setTitle(Platform.localize("Daydream"));
	}

	@Override
	protected Fragment createFragment(Bundle savedInstanceState) {
		return new DreamSettingsFragment();
	}
}
