/*
 * Builds two provider lists, one for current weather and one for forecast, through
 * CustomListPreference.forProviders. Each list has an empty entry ahead of the provider ids.
 * onStart reads each list's provider id from WeatherManager into it. A pick writes the id back
 * under the same request id and sets RESULT_OK on the activity.
 */
package yo.host.ui.options;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import rs.lib.locale.Platform;

import yo.host.HostApp;
import yo.lib.android.BaseActivity;
import yo.lib.model.weather.WeatherManager;

/**
 * The weather providers for all locations, current and forecast. A change is returned as result
 * data, so the main screen reloads the weather.
 */
public class WeatherSettingsActivity extends BaseActivity {

    public static class WeatherSettingsFragment extends BaseSettingsFragment {

        @Override
        protected void onCreatePreferences(Bundle savedInstanceState) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(requireContext());
            // The keys "current" and "forecast" are also the request ids handed to WeatherManager
            // in loadValue and onPreferenceChange.
            screen.addPreference(CustomListPreference.forProviders(this, "current", Platform.localize("Current weather"), WeatherManager.CURRENT_PROVIDERS));
            screen.addPreference(CustomListPreference.forProviders(this, "forecast", Platform.localize("Forecast"), WeatherManager.FORECAST_PROVIDERS));
            setPreferenceScreen(screen);
        }


        @Override
        public void onStart() {
            super.onStart();
            loadValue("current");
            loadValue("forecast");
        }

        private void loadValue(String requestId) {
            // A null provider id becomes the empty value, which selects the first entry; with no
            // forecast provider set, the list shows the Default row.
            String providerId = WeatherManager.geti().getProviderId(requestId);
            ((CustomListPreference) findPreference(requestId)).setValue(providerId == null ? "" : providerId);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            WeatherManager.geti().setProviderId(preference.getKey(), (String) newValue);
            // The result is set on each change and never cleared, so after any pick the activity
            // ends with RESULT_OK, even if the first provider is chosen again.
            getActivity().setResult(Activity.RESULT_OK, new Intent());
            return true;
        }
    }

    public WeatherSettingsActivity() {
        super(HostApp.getInstance().config, android.R.id.content);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setTitle(Platform.localize("Weather"));
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new WeatherSettingsFragment();
    }
}
