/*
 * Lets the user pick a weather station for a stored location and returns the choice to the caller
 * as an activity result. doCreate reads the intent extras, puts a "Default" row at position 0 and,
 * when coordinates are given, downloads the nearby station list; stationsLoadListener turns that
 * JSON into deduplicated rows and checks the location's current station. As rows are bound,
 * StationAdapter.getView starts a current-weather download for each row, tracked in weatherTasks
 * by a provider_station key. weatherLoadListener sends each result to onWeatherLoaded, which fills
 * in that row's temperature, icon and age. Tapping a row calls finishWithStation, and doDestroy
 * cancels the weather downloads still in the map.
 */
package yo.host.ui.location.properties;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Logger;
import rs.lib.event.EventListener;
import rs.lib.json.JsonDownloadTask;
import rs.lib.json.JsonUtils;
import rs.lib.locale.Platform;
import rs.lib.task.TaskEvent;
import rs.lib.time.TimeProviderFactory;
import rs.lib.time.TimeUtils;
import rs.lib.util.Utils;

import yo.app.R;
import yo.host.HostApp;
import yo.lib.android.BaseActivity;
import yo.lib.gl.ui.weather.WeatherIcon;
import yo.lib.gl.ui.weather.WeatherIconPicker;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.StationInfo;
import yo.lib.model.weather.WeatherDownloadTask;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.widget.WidgetUtils;

public class StationListActivity extends BaseActivity {
    private boolean isNight;
    private double latitude = Double.NaN;
    private double longitude = Double.NaN;
    private String locationId;
    private LocationInfo locationInfo;
    private ListView listView;
    private StationAdapter adapter;
    private LinearLayout progressContainer;
    private View errorView;
    private Button retryButton;
    private JsonDownloadTask loadTask;
    private String serverScriptUrl;
    /**
     * Shared by every weather result: onWeatherLoaded overwrites it with readJson on each call and
     * reads it straight away, so it holds no state between rows.
     */
    private MomentWeather momentWeather = new MomentWeather();
    private WeatherIconPicker iconPicker = new WeatherIconPicker();
    private EventListener stationsLoadListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            onLoadFinish((TaskEvent)event);
        }

        // On error the listener stays attached and returns early, so a retry reports back to this
        // same method; only a successful or cancelled finish detaches it and clears loadTask.
        private void onLoadFinish(final TaskEvent event) {
            JsonDownloadTask task = loadTask;
            progressContainer.setVisibility(View.GONE);
            Exception error = task.getError();
            int defaultSelectedItemIndex = -1;
            if (error != null) {
                Logger.logDebug("onLoadFinish(), error...\n" + error.getMessage());
                event.markHandled();
                errorView.setVisibility(View.VISIBLE);
                // The click listener is replaced on each error, so the retry button always uses
                // the callback of the latest failed event.
                retryButton.setOnClickListener(v -> {
                    progressContainer.setVisibility(View.VISIBLE);
                    event.retryCallback.call(true, true);
                });
                return;
            }

            loadTask.onFinishSignal.remove(this);
            loadTask = null;
            if (task.isCancelled()) return;

            JSONObject json = task.getJson();
            StationInfo stationInfo = locationInfo.getStationInfo();
            String preselectedStationId = stationInfo == null ? null : stationInfo.getId();
            // Holds raw ids from the response; a later entry with an id already seen is skipped,
            // so only the first of any duplicates gets a row.
            Set<String> stationIds = new HashSet();

            JSONArray list = JsonUtils.getJsonArray(json, "station");
            if (list != null) {
                int n = list.length();
                for (int i = 0; i < n; i++) {
                    try {
                        JSONObject json1 = (JSONObject) list.get(i);
                        String id = json1.getString("id");
                        if (stationIds.contains(id)) {
                            continue;
                        }
                        stationIds.add(id);
                        String name = json1.getString("name");
                        String type = json1.getString("type");
                        String stationId;
                        // A "pws" entry with id "ABC" gets row id "pws:ABC"; any other type is
                        // shown as an airport, with the translated word before its name and the
                        // raw id kept. The summary always shows the raw id.
                        if (Utils.equal(type, "pws")) {
                            stationId = "pws:" + id;
                        } else {
                            name = Platform.translate("Airport") + " " + name;
                            stationId = id;
                        }
                        if (preselectedStationId != null) {
                            if (Utils.equal(preselectedStationId, stationId)) {
                                // The count before add is the index the new row will take; the
                                // default row sits at 0, so the first station lands at 1.
                                defaultSelectedItemIndex = adapter.getCount();
                            }
                        }
                        StationItem item = new StationItem(stationId, name);
                        item.summary = id;
                        item.json = json1;
                        adapter.add(item);
                    } catch (JSONException e) {
                        Logger.logException(e);
                        break;
                    }
                }
            }

            showList();
            final int selectedItemIndex = defaultSelectedItemIndex;
            // The check is posted to the list's queue so it runs after the list has taken in the
            // new rows; with index -1 no row is checked, the default row included.
            listView.post(() -> {
                if (selectedItemIndex != -1) {
                    listView.setItemChecked(selectedItemIndex, true);
                }
            });
        }
    };

    private EventListener weatherLoadListener = new EventListener() {

        @Override
        public void onEvent(Object event) {
            onLoadFinish((TaskEvent) event);
        }

        private void onLoadFinish(TaskEvent event) {
            WeatherDownloadTask task = (WeatherDownloadTask) event.getTask();
            WeatherRequest request = task.getRequest();

            // The key must be built the same way as in loadWeather; a result whose key is no
            // longer in weatherTasks, e.g. after doDestroy cleared it, is dropped.
            String key = request.getProviderId() + "_" + request.getStationId();
            if (!weatherTasks.containsKey(key)) return;
            weatherTasks.remove(key);

            // onWeatherLoaded treats a null weather object as a failed load.
            JSONObject json =JsonUtils.getJsonObject(task.getJson(), "weather");
            onWeatherLoaded(request.getProviderId(), request.getStationId(), json);
        }
    };

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            StationItem item = adapter.getItem(position);
            finishWithStation(item);
        }
    };
    /**
     * Weather downloads in flight, keyed as in loadWeather; an entry stops a second request for
     * the same row while the first is pending.
     */
    private Map<String, WeatherDownloadTask> weatherTasks = new HashMap();

    public StationListActivity() {
        super(HostApp.geti().controller);
    }

    @Override
    protected void doCreate(Bundle savedInstanceState) {
        setContentView(R.layout.station_list);

        isNight = getIntent().getBooleanExtra("extraIsNight", false);
        latitude = getIntent().getDoubleExtra("extraLatitudeId", Double.NaN);
        longitude = getIntent().getDoubleExtra("extraLongitudeId", Double.NaN);
        locationId = getIntent().getStringExtra("extraLocationId");
        // Both the location id and the server URL are required; creation fails at once without
        // them.
        if (locationId == null) throw new RuntimeException("locationId missing");
        locationInfo = LocationInfoCollection.geti().get(locationId);
        serverScriptUrl = getIntent().getStringExtra("extraServerScriptUrl");
        if (serverScriptUrl == null) throw new RuntimeException("myServerScriptUrl is null");

        String title = locationInfo.getName();
        setTitle(title + " / " + Platform.translate("Weather station"));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        adapter = new StationAdapter(this, R.layout.station_item_layout, new ArrayList());
        listView = (ListView) findViewById(R.id.station_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);

        progressContainer = (LinearLayout)findViewById(R.id.progress_container);
        errorView = findViewById(R.id.errorView);
        errorView.setVisibility(View.GONE);
        ((TextView) errorView.findViewById(R.id.label)).setText(Platform.translate("Error"));
        retryButton = (Button) findViewById(R.id.retryButton);
        retryButton.setText(Platform.translate("Retry"));

        // The empty id marks the default row; loadWeather and finishWithStation map it to null
        // provider and station ids.
        StationItem defaultItem = new StationItem("", Platform.translate("Default"));
        defaultItem.summary = Platform.translate("We recommend");
        adapter.add(defaultItem);

        // Without both coordinates no station list is requested, so the list holds only the
        // default row and the progress container stays as laid out.
        if (Double.isNaN(latitude) || Double.isNaN(longitude)) return;

        startStationLoad();
    }

    @Override
    protected void doDestroy() {
        // The listener is removed before cancelling so that a finishing task cannot call
        // onWeatherLoaded on a destroyed activity.
        for (String key: weatherTasks.keySet()) {
            WeatherDownloadTask task = weatherTasks.get(key);
            task.onFinishSignal.remove(weatherLoadListener);
            task.cancel();
        }
        weatherTasks.clear();
    }

    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // On API levels below 11 it returns null; from 11 on it defers to the base class.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            return super.onCreateView(parent, name, context, attrs);
        }
        return null;
    }

    private void startStationLoad() {
        // A task still pending is cancelled and logged before a new one replaces it.
        if (loadTask != null) {
            Logger.logSevere("myLoadTask is not null");
            loadTask.cancel();
        }
        // The URL has the form
        // serverScriptUrl?request=station_list&lat=..&lon=..&output=json&format=2, with the
        // coordinates formatted by LocationManager.
        String url = serverScriptUrl + "?request=station_list&lat=" + LocationManager.formatEarthCoordinate(latitude) + "&lon=" + LocationManager.formatEarthCoordinate(longitude) + "&output=json&format=2";
        hideList();
        progressContainer.setVisibility(View.VISIBLE);
        loadTask = new JsonDownloadTask(url);
        loadTask.manual = true;
        loadTask.onFinishSignal.add(stationsLoadListener);
        loadTask.start();
    }

    /**
     * The default row asks for current weather with no provider or station; other rows use "metar"
     * with the row id, so key "metar_pws:ABC" for a personal station and "null_null" for the
     * default row.
     */
    private void loadWeather(StationItem item) {
        Logger.logFormatted("StationListActivity", "loadWeather: item=%s", item.name);
        // Personal weather stations are requested through the "metar" provider as well
        String providerId = Utils.equal(item.id, "") ? null : "metar";
        String stationId = Utils.equal(item.id, "") ? null : item.id;
        String key = providerId + "_" + stationId;
        if (weatherTasks.containsKey(key)) return;

        WeatherRequest request = new WeatherRequest(locationId, "current");
        if (!TextUtils.isEmpty(providerId)) request.setProviderId(providerId);
        request.clientItem = "stationsList";
        request.manual = true;
        if (!TextUtils.isEmpty(stationId)) request.setStationId(stationId);

        WeatherDownloadTask task = new WeatherDownloadTask(request);
        task.onFinishSignal.add(weatherLoadListener);
        weatherTasks.put(key, task);
        // The flag stays set after the task leaves weatherTasks, so getView never requests the
        // same row twice, even after a failed load.
        item.isWeatherRequested = true;
        task.start();
    }

    private void onWeatherLoaded(String providerId, String stationId, JSONObject weatherJson) {

        Logger.logFormatted("StationListActivity", "onWeatherLoaded: provider=%s, station=%s, success=%b", providerId, stationId, (weatherJson != null));
        // Row 0 is the target unless a provider is given and a row from index 1 on has an id equal
        // to stationId.
        StationItem stationItem = adapter.getItem(0);
        if (!TextUtils.isEmpty(providerId)) {
            int n = adapter.getCount();
            for (int i = 1; i < n; i++) {
                StationItem item = adapter.getItem(i);
                if (item.id.equals(stationId)) {
                    stationItem = adapter.getItem(i);
                    break;
                }
            }
        }

        stationItem.isWeatherLoaded = true;
        // The icon starts as UNSUPPORTED offset by the base index and the temperature as null;
        // both are replaced only when weather JSON is present.
        int baseIndex = WidgetUtils.computeIconIndex(null);
        stationItem.temperature = null;
        stationItem.iconResId = WeatherIcon.UNSUPPORTED + baseIndex;
        if (weatherJson != null) {
            momentWeather.readJson(weatherJson);

            stationItem.temperature = WeatherUtil.formatTemperature(momentWeather, false);
            stationItem.iconResId = baseIndex + iconPicker.pickForDayTime(momentWeather, isNight);

            long time = momentWeather.updateTime.value;
            // An update time of 0 is reported to analytics and the age stays unset; otherwise the
            // age is in seconds, e.g. 90000 ms since the update gives 90.
            if (time == 0) {
                Logger.analyticsAssert("StationsListActivity, updateTime is null");
            } else {
                stationItem.age = TimeProviderFactory.formatAge((TimeUtils.currentTimeMillis() - time) / 1000);
            }
        }
        // Rebinding hides the row's progress bar, since isWeatherLoaded is now set whether or not
        // the load succeeded.
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns provider "metar" and the row id for a station row, or null for both for the default
     * row, plus the row's station JSON as a string.
     */
    private void finishWithStation(StationItem item) {
        Intent data = new Intent();
        data.setClass(this, StationListActivity.class);
        String providerId = Utils.equal(item.id, "") ? null : "metar";
        String stationId = Utils.equal(item.id, "") ? null : item.id;
        data.putExtra("extraProviderId", providerId);
        data.putExtra("extraStationId", stationId);
        data.putExtra("extraStationJson", JsonUtils.jsonToString(item.json));
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void hideList() {
        listView.setVisibility(View.GONE);
    }

    private void showList() {
        listView.setVisibility(View.VISIBLE);
    }

    private class StationAdapter extends ArrayAdapter<StationItem> {
        private LayoutInflater inflater;

        private int layoutResId;

        public StationAdapter(Context context, int resource, List<StationItem> objects) {
            super(context, resource, objects);
            layoutResId = resource;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused, so every widget is reset below for the current item
            // instead of keeping the last item's state.
            if (convertView == null) convertView = inflater.inflate(layoutResId, parent, false);

            StationItem item = getItem(position);

            ((TextView) convertView.findViewById(R.id.title)).setText(item.name);
            TextView summary = (TextView) convertView.findViewById(R.id.summary);
            boolean hasSummary = item.summary != null;
            summary.setVisibility(hasSummary ? View.VISIBLE : View.GONE);
            if (hasSummary) {
                // Once weather has loaded the summary shows the id followed by the age in
                // parentheses, e.g. "ABC (age)".
                String summaryText = item.summary;
                if (item.age != null) {
                    summaryText += " (" + item.age + ")";
                }
                summary.setText(summaryText);
            }

            ImageView icon = (ImageView) convertView.findViewById(R.id.weather_icon);
            TextView temperatureLabel = (TextView) convertView.findViewById(R.id.temperature);
            ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
            // The spinner shows until a result arrives, including for rows whose weather has not
            // been requested yet.
            progressBar.setVisibility(item.isWeatherLoaded ? View.GONE : View.VISIBLE);
            boolean hasTemperature = !TextUtils.isEmpty(item.temperature);
            temperatureLabel.setVisibility(hasTemperature ? View.VISIBLE : View.GONE);
            icon.setVisibility(hasTemperature ? View.VISIBLE : View.GONE);
            if (hasTemperature) {
                temperatureLabel.setText(item.temperature);
                icon.setImageResource(item.iconResId);
            } else {
                // Weather is fetched lazily, only for rows the list actually binds; a row that
                // loaded without a temperature is not fetched again.
                if (!item.isWeatherRequested) {
                    loadWeather(item);
                }
            }

            convertView.setTag(item);

            return convertView;
        }
    }

    /**
     * One list row: the station list download and doCreate fill the identity fields,
     * onWeatherLoaded fills the weather fields, and getView reads them all.
     */
    private static class StationItem {
        /**
         * Empty for the default row, "pws:" plus the raw id for personal stations, the raw id
         * otherwise.
         */
        public String id;
        public String name;
        public String summary;
        public String age;
        public String temperature;
        /**
         * Base index from WidgetUtils.computeIconIndex plus the icon picked for the weather and
         * time of day.
         */
        public int iconResId;
        /**
         * The station's entry from the list response; stays null for the default row.
         */
        public JSONObject json;
        public boolean isWeatherLoaded;
        public boolean isWeatherRequested;

        public StationItem(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
