/*
 * Shows a two-entry settings screen whose entries end the activity with a result code instead of
 * opening anything themselves. The inner fragment builds both entries in code and handles its own
 * taps through the click listener it inherits. On a known key it sets RESULT_LANDSCAPES or
 * RESULT_LANDSCAPE_FEATURES on the hosting activity, then finishes it, so whatever started this
 * activity for a result decides what to open.
 */
package yo.host.ui.options;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import rs.lib.locale.Platform;

import yo.host.HostApp;
import yo.lib.android.BaseActivity;

/**
 * Advanced entries that the main screen carries out: each closes Settings with its result code,
 * 5 opens the landscape organizer, 8 the landscape's features.
 */
public class AdvancedActivity extends BaseActivity {
    public static final int RESULT_LANDSCAPES = 5;
    public static final int RESULT_LANDSCAPE_FEATURES = 8;

    public static class AdvancedFragment extends BaseSettingsFragment {

        @Override
        protected void onCreatePreferences(Bundle savedInstanceState) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(requireContext());
            screen.addPreference(createEntry("landscapes", Platform.localize("Landscapes")));
            screen.addPreference(createEntry("landscape_features", Platform.localize("Landscape features")));
            setPreferenceScreen(screen);
        }

        private Preference createEntry(String key, String title) {
            Preference preference = new Preference(requireContext());
            preference.setKey(key);
            // Not persistent: the entries only act as buttons, so nothing is written to shared
            // preferences under their keys.
            preference.setPersistent(false);
            preference.setTitle(title);
            // Routes the tap to onPreferenceClick below.
            preference.setOnPreferenceClickListener(this);
            return preference;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            if ("landscapes".equals(key)) {
                // The result code is set before finish() so the caller receives it; a tap on
                // "landscapes" returns 5.
                getActivity().setResult(RESULT_LANDSCAPES);
            } else if ("landscape_features".equals(key)) {
                getActivity().setResult(RESULT_LANDSCAPE_FEATURES);
            } else {
                // Unknown keys fall back to default handling, and the activity stays open.
                return false;
            }
            getActivity().finish();
            return true;
        }
    }

    public AdvancedActivity() {
        super(HostApp.getInstance().config, android.R.id.content);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setTitle(Platform.localize("Advanced"));
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new AdvancedFragment();
    }
}
