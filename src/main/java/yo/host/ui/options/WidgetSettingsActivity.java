/*
 * Shows a widgets on/off switch and a day/night theme list, both built in code with persistence
 * off, so their values live only in the options store. onStart loads WidgetFeatures.isEnabled()
 * and getTheme() into the two preferences. onPreferenceChange writes the new value through
 * OptionsStorage under the preference's key and then applies the options write. The preference
 * keys are used directly as option names.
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
 * The widgets' switches, kept under the keys WidgetFeatures reads.
 */
public class WidgetSettingsActivity extends BaseActivity {

    public static class WidgetSettingsFragment extends BaseSettingsFragment {

        @Override
        protected void onCreatePreferences(Bundle savedInstanceState) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(requireContext());
            SwitchPreferenceCompat enabledPreference = new SwitchPreferenceCompat(requireContext());
            enabledPreference.setKey("widgets_enabled");
            enabledPreference.setPersistent(false);
            enabledPreference.setTitle(Platform.localize("Widgets"));
            enabledPreference.setOnPreferenceChangeListener(this);
            screen.addPreference(enabledPreference);
            CustomListPreference themePreference = new CustomListPreference(requireContext());
            themePreference.setKey("notification_theme");
            themePreference.setPersistent(false);
            themePreference.setTitle(Platform.localize("Theme"));
            // Entries and values are paired by index: Day maps to THEME_DAY, and Night maps to
            // THEME_NIGHT.
            themePreference.setEntries(new String[] {Platform.localize("Day"), Platform.localize("Night")});
            themePreference.setEntryValues(new String[] {WidgetFeatures.THEME_DAY, WidgetFeatures.THEME_NIGHT});
            themePreference.setOnPreferenceChangeListener(this);
            screen.addPreference(themePreference);
            setPreferenceScreen(screen);
        }

        @Override
        public void onStart() {
            // Both values are loaded on every start; setValue on the list also sets its summary to
            // the chosen theme's title.
            super.onStart();
            ((SwitchPreferenceCompat) findPreference("widgets_enabled")).setChecked(WidgetFeatures.isEnabled());
            ((CustomListPreference) findPreference("notification_theme")).setValue(WidgetFeatures.getTheme());
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();
            if ("widgets_enabled".equals(key)) {
                // The switch hands over a Boolean and the list a String, which is why the key
                // picks setBoolean or setString.
                OptionsStorage.setBoolean(key, (Boolean) newValue);
            } else if ("notification_theme".equals(key)) {
                OptionsStorage.setString(key, (String) newValue);
            }
            // Runs for any key after the branch above, so each change is applied right away.
            Options.getWrite().apply();
            // Returning true lets the switch or list show the new value.
            return true;
        }
    }

    public WidgetSettingsActivity() {
        super(HostApp.getInstance().config, android.R.id.content);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setTitle(Platform.localize("Widgets"));
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new WidgetSettingsFragment();
    }
}
