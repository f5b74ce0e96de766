/*
 * Builds a preference screen in code for one location and writes each change straight into the
 * models, calling apply on the object it changed. The fragment resolves the id from the intent and
 * loads the location's info and its city's info, which may be the same object. It adds the name,
 * home or geo-location, provider and station entries and fills their values in onResume. Every
 * change, and the station list's result, ends in updateResult, which replaces the activity's
 * RESULT_OK intent, so the caller gets the latest flags whenever the screen closes.
 */
package yo.host.ui.location.properties;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Logger;
import rs.lib.geo.EarthPosition;
import rs.lib.locale.Platform;

import yo.host.HostApp;
import yo.host.ui.options.BaseSettingsFragment;
import yo.host.ui.options.CustomListPreference;
import yo.lib.android.BaseActivity;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.StationInfo;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;

/**
 * The properties of one location: its name, whether it is home (or, for home, whether home follows
 * the device's location), its weather providers and its weather station. Changes apply at once;
 * the result tells the caller the location id, "exta_location_changed" when home changed and
 * "extra_location_renamed".
 */
public class LocationPropertiesActivity extends BaseActivity {
    /**
     * Intent keys read in onCreatePreferences; the id is resolved through LocationManager before
     * use.
     */
    public static final String EXTRA_LOCATION_ID = "extra_location_id";
    public static final String EXTRA_IS_HOME = "extra_is_home";
    /**
     * Request code for StationListActivity, checked in onActivityResult.
     */
    public static final int REQUEST_STATION = 1;

    public static class LocationPropertiesFragment extends BaseSettingsFragment {
        private LocationManager locationManager;
        private LocationInfo info;
        /** The providers are the city's, for a district too, as LocationManager reads them. */
        private LocationInfo cityInfo;
        private String locationId;
        private boolean isHome;
        /**
         * Both flags only ever go from false to true here, and both are written to every result
         * intent.
         */
        private boolean homeChanged;
        private boolean renamed;

        @Override
        protected void onCreatePreferences(Bundle savedInstanceState) {
            Intent intent = getActivity().getIntent();
            isHome = intent.getBooleanExtra(EXTRA_IS_HOME, false);
            locationManager = HostApp.getInstance().getModel().getLocationManager();
            // A null resolved id, like a missing info, throws a RuntimeException.
            locationId = locationManager.resolveId(intent.getStringExtra(EXTRA_LOCATION_ID));
            if (locationId == null) throw new RuntimeException("locationId missing");
            info = LocationInfoCollection.geti().get(locationId);
            if (info == null) throw new RuntimeException("LocationInfo not found, id=" + locationId);
            // cityInfo is used later without a null check, so resolveCityId must give an id that
            // has info in the collection.
            cityInfo = LocationInfoCollection.geti().get(locationManager.resolveCityId(locationId));

            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(requireContext());
            EditTextPreference namePreference = new EditTextPreference(requireContext());
            namePreference.setKey("name");
            // Not persistent: the values live in the models, and onResume loads them again each
            // time.
            namePreference.setPersistent(false);
            namePreference.setTitle(Platform.localize("Name"));
            namePreference.setDialogTitle(Platform.localize("Name"));
            namePreference.setOnPreferenceChangeListener(this);
            screen.addPreference(namePreference);

            // Only one of the two entries exists, so findPreference returns null for the other,
            // which onResume checks.
            if (isHome) {
                SwitchPreferenceCompat geoPreference = new SwitchPreferenceCompat(requireContext());
                geoPreference.setKey("geo_location");
                geoPreference.setPersistent(false);
                geoPreference.setTitle(Platform.localize("Current location"));
                geoPreference.setOnPreferenceChangeListener(this);
                screen.addPreference(geoPreference);
            } else {
                screen.addPreference(createEntry("make_home", Platform.localize("Make Home")));
            }
            // The keys "current" and "forecast" are also the provider kinds passed to
            // getProviderId and setProviderId on cityInfo.
            screen.addPreference(CustomListPreference.forProviders(this, "current", Platform.localize("Current weather"), WeatherManager.CURRENT_PROVIDERS));
            screen.addPreference(CustomListPreference.forProviders(this, "forecast", Platform.localize("Forecast"), WeatherManager.FORECAST_PROVIDERS));
            screen.addPreference(createEntry("station", Platform.localize("Weather station")));
            setPreferenceScreen(screen);
            // a screen made again (a rotation) still reports what was changed before
            if (savedInstanceState != null) {
                homeChanged = savedInstanceState.getBoolean("homeChanged");
                renamed = savedInstanceState.getBoolean("renamed");
            }
            // Sets a result at once, so closing without a change still returns RESULT_OK with the
            // id and the current flags.
            updateResult();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            outState.putBoolean("homeChanged", homeChanged);
            outState.putBoolean("renamed", renamed);
        }

        private Preference createEntry(String key, String title) {
            Preference preference = new Preference(requireContext());
            preference.setKey(key);
            preference.setPersistent(false);
            preference.setTitle(title);
            preference.setOnPreferenceClickListener(this);
            return preference;
        }


        @Override
        public void onResume() {
            super.onResume();
            // Values are reloaded from the models on every resume rather than kept in the
            // preferences.
            getActivity().setTitle(info.getName());
            EditTextPreference namePreference = (EditTextPreference) findPreference("name");
            namePreference.setText(info.getName());
            namePreference.setSummary(info.getName());
            SwitchPreferenceCompat geoPreference = (SwitchPreferenceCompat) findPreference("geo_location");
            if (geoPreference != null) {
                geoPreference.setChecked(locationManager.isGeoLocationEnabled());
            }
            Preference homePreference = findPreference("make_home");
            if (homePreference != null) {
                // Make Home is hidden when this location is already the resolved home.
                homePreference.setVisible(!locationId.equals(locationManager.resolveHomeId()));
            }
            String currentProviderId = cityInfo.getProviderId("current");
            ((CustomListPreference) findPreference("current")).setValue(currentProviderId == null ? "" : currentProviderId);
            String forecastProviderId = cityInfo.getProviderId("forecast");
            ((CustomListPreference) findPreference("forecast")).setValue(forecastProviderId == null ? "" : forecastProviderId);
            StationInfo stationInfo = info.getStationInfo();
            // With no station set, the summary reads Default.
            findPreference("station").setSummary(stationInfo == null ? Platform.localize("Default") : stationInfo.getName());
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();
            if ("name".equals(key)) {
                // A name of only spaces trims to empty and is handled like an empty one.
                String name = ((String) newValue).trim();
                // An empty name gives the location back the server's name.
                info.setName(TextUtils.isEmpty(name) ? null : name);
                // Set on every accepted name change, even one that leaves the text as it was.
                renamed = true;
                // Summary and title are read back from info, so they show whatever name info now
                // reports.
                preference.setSummary(info.getName());
                getActivity().setTitle(info.getName());
                info.apply();
            } else if ("geo_location".equals(key)) {
                // homeChanged tells the caller that home may now follow the device or stop
                // following it.
                locationManager.setGeoLocationEnabled((Boolean) newValue);
                homeChanged = true;
                locationManager.apply();
            } else if ("current".equals(key) || "forecast".equals(key)) {
                String providerId = (String) newValue;
                // An empty choice stores null on the city.
                cityInfo.setProviderId(key, TextUtils.isEmpty(providerId) ? null : providerId);
                cityInfo.apply();
                // a district shown hears its own info only: it asks the new provider too
                if (cityInfo != info) {
                    info.requestDelta().all = true;
                    info.apply();
                }
            } else {
                // Other keys are accepted without touching the models or the result.
                return true;
            }
            updateResult();
            return true;
        }

        @Override
        public boolean onPreferenceClick(Preference preference) {
            String key = preference.getKey();
            if ("make_home".equals(key)) {
                // A fixed home replaces the home that follows the device's location.
                locationManager.setGeoLocationEnabled(false);
                // Geo-location is turned off before the fixed id is set, and a single apply
                // commits both.
                locationManager.setFixedHomeId(locationId);
                locationManager.apply();
                homeChanged = true;
                // Hidden at once instead of waiting for the next onResume.
                preference.setVisible(false);
                updateResult();
                return true;
            }
            if ("station".equals(key)) {
                openStationList();
                return true;
            }
            // false for any other key, leaving that click to default handling.
            return false;
        }

        private void openStationList() {
            Intent intent = new Intent(getActivity(), StationListActivity.class);
            // The list gets the location id, its coordinates when known, the night flag from this
            // screen's own intent, and the server URL.
            intent.putExtra("extraLocationId", locationId);
            EarthPosition position = info.getEarthPosition();
            if (position != null) {
                intent.putExtra("extraLatitudeId", position.getLatitude());
                intent.putExtra("extraLongitudeId", position.getLongitude());
            }
            intent.putExtra("extraIsNight", getActivity().getIntent().getBooleanExtra("isNight", false));
            intent.putExtra("extraServerScriptUrl", YoServer.geti().getServerUrl());
            // Started from the fragment, so the result comes back to the fragment's
            // onActivityResult.
            startActivityForResult(intent, REQUEST_STATION);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Another request code, a cancel, or no data leaves everything unchanged.
            if (requestCode != REQUEST_STATION || resultCode != Activity.RESULT_OK || data == null) {
                return;
            }
            StationInfo stationInfo = null;
            String stationId = data.getStringExtra("extraStationId");
            String json = data.getStringExtra("extraStationJson");
            // A missing id or JSON, or JSON that fails to parse, leaves stationInfo null, and the
            // location falls back to the default station.
            if (stationId != null && json != null) {
                try {
                    // The list's id, "pws:" prefixed for a personal station, is the one it preselects.
                    JSONObject node = new JSONObject(json);
                    // optString with a null fallback keeps a missing name or type as null instead
                    // of an empty string.
                    stationInfo = new StationInfo(stationId, node.optString("name", null), node.optString("type", null));
                } catch (JSONException e) {
                    Logger.logException(e);
                }
            }
            // A station is read through its provider; the default station leaves both to the server.
            info.setStationInfo(stationInfo);
            // For example, picking a station sets the city's current provider to the list's
            // extraProviderId, while choosing the default station clears it to null.
            cityInfo.setProviderId("current", stationInfo == null ? null : data.getStringExtra("extraProviderId"));
            info.apply();
            // The city is applied separately only when it is a different object, so one info is
            // not applied twice.
            if (cityInfo != info) cityInfo.apply();
            updateResult();
        }

        private void updateResult() {
            // A new intent each time, so the activity's result always holds the latest flags.
            Intent result = new Intent();
            result.putExtra("extra_location_id", locationId);
            result.putExtra("exta_location_changed", homeChanged);
            result.putExtra("extra_location_renamed", renamed);
            getActivity().setResult(Activity.RESULT_OK, result);
        }
    }

    public LocationPropertiesActivity() {
        // The fragment from createFragment is placed in android.R.id.content.
        super(HostApp.getInstance().config, android.R.id.content);
    }

    @Override
    protected Fragment createFragment(Bundle savedInstanceState) {
        return new LocationPropertiesFragment();
    }
}
