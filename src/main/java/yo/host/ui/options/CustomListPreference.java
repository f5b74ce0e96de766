package yo.host.ui.options;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.ListPreference;

import rs.lib.locale.Platform;

import yo.lib.model.weather.WeatherManager;

/**
 * A list preference whose entries are given in code; its summary shows the chosen entry.
 */
public class CustomListPreference extends ListPreference {

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomListPreference(Context context) {
        super(context);
    }

    /**
     * A choice of weather provider, not stored: the first entry, an empty value, leaves the choice
     * to the server.
     */
    public static CustomListPreference forProviders(BaseSettingsFragment fragment, String key, String title, String[] providerIds) {
        String[] values = new String[providerIds.length + 1];
        String[] names = new String[providerIds.length + 1];
        values[0] = "";
        names[0] = Platform.localize("Default");
        for (int i = 0; i < providerIds.length; i++) {
            values[i + 1] = providerIds[i];
            names[i + 1] = WeatherManager.getProviderName(providerIds[i]);
        }
        CustomListPreference preference = new CustomListPreference(fragment.requireContext());
        preference.setKey(key);
        preference.setPersistent(false);
        preference.setTitle(title);
        preference.setDialogTitle(title);
        preference.setEntries(names);
        preference.setEntryValues(values);
        preference.setOnPreferenceChangeListener(fragment);
        return preference;
    }

    @Override
    public void setValue(String value) {
        super.setValue(value);
        setSummary(getEntry());
    }
}
