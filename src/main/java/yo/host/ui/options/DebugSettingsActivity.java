/*
 * Hosts a preference screen that edits the values held in DebugOptions. The activity supplies the
 * fragment through createFragment, inside the android.R.id.content container. On every onStart the
 * fragment copies the stored values into the switches and the hour list, and on every onPause it
 * copies them back and applies the options store. No change listeners are registered, so edits
 * take effect only when the screen pauses.
 */
package yo.host.ui.options;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.SwitchPreferenceCompat;

import rs.lib.Logger;
import rs.lib.locale.Platform;

import yo.app.R;
import yo.host.HostApp;
import yo.host.model.options.DebugOptions;
import yo.lib.android.BaseActivity;
import yo.lib.model.repository.Options;

public class DebugSettingsActivity extends BaseActivity {

    public static class DebugSettingsFragment extends BaseSettingsFragment {
        private void initDefaults() {
        }

        @Override
        protected void onCreatePreferences(Bundle savedInstanceState) {
            // Each key used below must be present in debug_settings; the lookups are cast and used
            // without null checks.
            addPreferencesFromResource(R.xml.debug_settings);
            initDefaults();
        }

        @Override
        public void onStart() {
            super.onStart();
            // Reloading on each start, rather than once at creation, refreshes the widgets
            // whenever the screen comes back.
            loadSettings();
        }

        @Override
        public void onPause() {
            saveSettings();
            super.onPause();
        }

        private void loadSettings() {
            ((SwitchPreferenceCompat) findPreference("fps_counter")).setChecked(DebugOptions.isFpsCounterEnabled());
            ((SwitchPreferenceCompat) findPreference("debug_panel")).setChecked(DebugOptions.isDebugPanelEnabled());
            ((SwitchPreferenceCompat) findPreference("parallax_panel")).setChecked(DebugOptions.ParallaxPanelOptions.isEnabled());
            ((SwitchPreferenceCompat) findPreference("debug_visibility")).setChecked(DebugOptions.isDebugVisibilityEnabled());
            SwitchPreferenceCompat doNotLockLandscapesPref = (SwitchPreferenceCompat) findPreference("do_not_lock_landscapes");
            doNotLockLandscapesPref.setChecked(DebugOptions.isDoNotLockLandscapes());
            // Hidden unless Logger.debugEnabled is set, but its value is still loaded and saved
            // either way.
            doNotLockLandscapesPref.setVisible(Logger.debugEnabled);
            // List preferences keep string values, so the stored integer is turned into text to
            // match an entry value.
            String minimalHours = "" + DebugOptions.getMinimalHours();
            CustomListPreference minimalHoursToFillPref = (CustomListPreference) findPreference("minimal_hours_to_fill_screen");
            String[] values = new String[19];
            // Loop indices 0 to 18 give 19 choices from 6 to 24 hours, and the same strings serve
            // as both labels and values.
            for (int i = 0; i < 19; i++) {
                values[i] = "" + (i + 6);
            }
            minimalHoursToFillPref.setEntries(values);
            minimalHoursToFillPref.setEntryValues(values);
            minimalHoursToFillPref.setTitle(Platform.localize("Minimal hours to fill screen"));
            // A stored hour outside 6 to 24 matches none of the entries.
            minimalHoursToFillPref.setValue(minimalHours);
        }

        private void saveSettings() {
            DebugOptions.setFpsCounterEnabled(((SwitchPreferenceCompat) findPreference("fps_counter")).isChecked());
            DebugOptions.setDebugPanelEnabled(((SwitchPreferenceCompat) findPreference("debug_panel")).isChecked());
            DebugOptions.ParallaxPanelOptions.setEnabled(((SwitchPreferenceCompat) findPreference("parallax_panel")).isChecked());
            DebugOptions.setDebugVisibilityEnabled(((SwitchPreferenceCompat) findPreference("debug_visibility")).isChecked());
            DebugOptions.setDoNotLockLandscapes(((SwitchPreferenceCompat) findPreference("do_not_lock_landscapes")).isChecked());
            ListPreference minimalHoursPref = (ListPreference) findPreference("minimal_hours_to_fill_screen");
            // The hour is saved only when the preference and its value both exist; the value is
            // always one of the numeric entry strings, so parseInt gets digits.
            if (!(minimalHoursPref == null || minimalHoursPref.getValue() == null)) {
                DebugOptions.setMinimalHours(Integer.parseInt(minimalHoursPref.getValue()));
            }
            Options.getWrite().apply();
            Options.getWrite().apply();
        }
    }

    public DebugSettingsActivity() {
        // The fragment from createFragment is placed in android.R.id.content.
        super(HostApp.getInstance().config, android.R.id.content);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setTitle(Platform.localize("Debug"));
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new DebugSettingsFragment();
    }
}
