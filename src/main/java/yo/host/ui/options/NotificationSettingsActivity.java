/*
 * Lists four switches that are built in code and not persisted. Each time the fragment starts, the
 * switches are refreshed from the live settings, and a flipped switch is written back at once. The
 * status-bar switch goes through HostApp. The other three are stored as boolean options under the
 * switch's own key and then applied, so those key strings also serve as option names. Because the
 * values are read in onStart, changes made elsewhere show when the screen comes back into view.
 */
package yo.host.ui.options;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import rs.lib.locale.Platform;

import yo.host.HostApp;
import yo.host.features.widget.WidgetFeatures;
import yo.host.model.options.OptionsStorage;
import yo.lib.android.BaseActivity;
import yo.lib.model.repository.Options;

/**
 * The notification switches: the temperature kept in the status bar and its forecast strip, the rain
 * notification and the one of new landscapes.
 */
public class NotificationSettingsActivity extends BaseActivity {

    public static class NotificationSettingsFragment extends BaseSettingsFragment {

        @Override
        protected void onCreatePreferences(Bundle savedInstanceState) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(requireContext());
            // These keys must match those looked up in onStart and onPreferenceChange; the last
            // three are also the option names written through OptionsStorage.
            screen.addPreference(createSwitch("ongoing_notification", Platform.localize("Temperature in Status Bar")));
            screen.addPreference(createSwitch("forecast_notification", Platform.localize("Forecast")));
            screen.addPreference(createSwitch("rain_notification", Platform.localize("Rain")));
            screen.addPreference(createSwitch("landscape_notification", Platform.localize("New landscapes added")));
            setPreferenceScreen(screen);
        }

        private SwitchPreferenceCompat createSwitch(String key, String title) {
            SwitchPreferenceCompat preference = new SwitchPreferenceCompat(requireContext());
            preference.setKey(key);
            preference.setPersistent(false);
            preference.setTitle(title);
            // Changes reach onPreferenceChange; with setPersistent(false) the switch writes no
            // preference entry of its own.
            preference.setOnPreferenceChangeListener(this);
            return preference;
        }

        @Override
        public void onStart() {
            super.onStart();
            ((SwitchPreferenceCompat) findPreference("ongoing_notification")).setChecked(HostApp.getInstance().isOngoingNotificationEnabled());
            ((SwitchPreferenceCompat) findPreference("forecast_notification")).setChecked(WidgetFeatures.isForecastEnabled());
            ((SwitchPreferenceCompat) findPreference("rain_notification")).setChecked(WidgetFeatures.isRainNotificationEnabled());
            ((SwitchPreferenceCompat) findPreference("landscape_notification")).setChecked(WidgetFeatures.isLandscapeNotificationEnabled());
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if ("ongoing_notification".equals(preference.getKey())) {
                // The status-bar switch is not an option here: HostApp takes the new state itself.
                HostApp.getInstance().setOngoingNotificationEnabled((Boolean) newValue);
            } else {
                // the forecast strip, the rain notification and the new landscapes' one are options
                OptionsStorage.setBoolean(preference.getKey(), (Boolean) newValue);
                // Applies the pending options write right after the change.
                Options.getWrite().apply();
            }
            // Returning true lets the switch take its new state; newValue is always a Boolean
            // because every preference on this screen is a switch.
            return true;
        }
    }

    public NotificationSettingsActivity() {
        super(HostApp.getInstance().config, android.R.id.content);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setTitle(Platform.localize("Notifications"));
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new NotificationSettingsFragment();
    }
}
