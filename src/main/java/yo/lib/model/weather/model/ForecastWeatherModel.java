/*
 * Holds a forecast read from JSON as a chain of WeatherInterval objects, plus provider, link,
 * update time and an overall finish time, and writes it back in the same layout. readJson passes
 * each array node to requestForecastIntervalFromNode, which takes an interval from an internal
 * cache and fills in its start and weather. readJson then links each interval to the one after it
 * and sets its end to that next start; the last interval ends at the last node's finish. writeJson
 * writes only starts, so those ends are rebuilt on the next read. readJson with a non-null object
 * must run before getUpdateTime or writeJson, because the update time and link are created only
 * there.
 */
package yo.lib.model.weather.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Logger;
import rs.lib.json.JsonUtils;
import rs.lib.time.TimeRange;
import rs.lib.time.TimeUtils;

import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.WeatherModel;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.part.Precipitation;
import yo.lib.model.weather.model.part.WeatherLink;
import yo.lib.model.yodata.YoDate;
import yo.lib.model.yodata.YoValue;

public class ForecastWeatherModel extends WeatherModel {
    public WeatherLink link;
    public String providerId;
    public String url;
    /**
     * Replaced as a whole only when at least one interval with a start is read; otherwise the
     * earlier list stays.
     */
    public List<WeatherInterval> intervals = new ArrayList<>();
    public long finish;
    private YoDate myUpdateTime;
    private TimeRange timeRange;
    private String finishDateString;
    /**
     * The tail counts how many cached intervals have been handed out. requestForecastInterval
     * appends a new one whenever the tail reaches the cache size.
     */
    public int myForecastPointCacheTail = 0;
    public ArrayList<WeatherInterval> myForecastIntervalCache;

    public ForecastWeatherModel() {
        myForecastIntervalCache = new ArrayList<>();
    }

    @Override
    public long getUpdateTime() {
        return myUpdateTime.value;
    }

    @Override
    public void readJson(JSONObject json) {
        readJson(json, null);
    }

    public void readJson(JSONObject json, JSONObject parent) {
        if (json == null) {
            return;
        }
        // A missing url keeps the earlier value. Provider, link and update time, by contrast, are
        // replaced on every call.
        if (json.has("url")) {
            url = JsonUtils.getString(json, "url");
        }
        String providerId = JsonUtils.getString(JsonUtils.getJsonObject(json, "provider"), "id");
        this.providerId = providerId;
        JSONObject object = JsonUtils.getJsonObject(json, "link");
        this.link = new WeatherLink();
        this.link.readJson(object);
        this.myUpdateTime = new YoDate();
        this.myUpdateTime.reflectJson(JsonUtils.getJsonObject(json, "updateTime"));
        // The intervals may come from a parent object, while every other field comes from json
        // itself.
        JSONObject context = parent != null ? parent : json;
        JSONObject intervalsJson = JsonUtils.getJsonObject(context, "intervals", false);
        JSONArray nodeArray = JsonUtils.getJsonArray(intervalsJson, "interval", false);
        // Without an interval array the method stops here, keeping intervals, timeRange and finish
        // from any earlier read.
        if (nodeArray == null) {
            return;
        }
        ArrayList<WeatherInterval> list = new ArrayList();
        int length = nodeArray.length();
        WeatherInterval previousInterval = null;
        JSONObject node = null;
        boolean good = true;
        for (int i = 0; i < length; i++) {
            try {
                node = (JSONObject) nodeArray.get(i);
            } catch (JSONException e) {
                Logger.logException(e);
                break;
            }
            // A node carrying an unknown field is skipped and takes no interval from the cache.
            String startString = JsonUtils.getString(node, "unknown");
            if (startString != null) {
                continue;
            }
            WeatherInterval interval = requestForecastIntervalFromNode(node);
            // Each end is the next start: with starts A and B, the first interval ends at B and
            // points to the second. An interval whose start parses as unset is left out of the
            // list, though it has already used a cache slot.
            if (!TimeUtils.isUnset(interval.getStart())) {
                if (previousInterval != null) {
                    previousInterval.setEnd(interval.getStart());
                    previousInterval.setNext(interval);
                    if (good) {
                        good = false;
                    }
                }
                list.add(interval);
                previousInterval = interval;
                continue;
            }
        }
        // node holds the last array element read, even if it was skipped. If the array is empty,
        // nothing further is set. If no interval with a start was read, nothing further is set
        // either.
        if (node == null || previousInterval == null) {
            return;
        }
        // The last interval's end comes from the finish field of the node itself.
        previousInterval.setEnd(TimeUtils.parseDate(JsonUtils.getString(node, "finish")));
        WeatherInterval firstInterval = list.get(0);
        // The list is installed before the check below, so the new intervals stand even when
        // timeRange and finish are left unset.
        this.intervals = list;
        long start = firstInterval.getStart();
        long end = previousInterval.getEnd();
        // A start or end of 0 is logged, and timeRange, finishDateString and finish are left
        // unchanged.
        if (start == 0L || end == 0L) {
            Logger.logSevere("ForecastWeather.update(), start or end time is missing");
            return;
        }
        timeRange = new TimeRange(start, end);
        // The overall finish is read from the intervals object, not from the last node; writeJson
        // puts the same string in both places.
        this.finishDateString = JsonUtils.getString(intervalsJson, "finish");
        this.finish = TimeUtils.parseDate(this.finishDateString);
    }

    @Override
    public void writeJson(JSONObject json) {
        YoValue string = new YoValue(providerId, "id");
        JSONObject providerJson = string.toJson();
        JsonUtils.putJson(json, "provider", providerJson);
        JSONObject linkJson = link.toJson();
        JsonUtils.putJson(json, "link", linkJson);
        JSONObject updateJson = myUpdateTime.toJson();
        JsonUtils.putJson(json, "updateTime", updateJson);
        // format marks the intervals layout; readJson does not read it back.
        JsonUtils.putString(json, "format", "intervals");
        JSONObject intervalsJson = new JSONObject();
        JSONArray nodeArray = new JSONArray();
        pointsToJson(nodeArray);
        JsonUtils.putString(intervalsJson, "finish", finishDateString);
        JsonUtils.putArray(intervalsJson, "interval", nodeArray);
        JsonUtils.putJson(json, "intervals", intervalsJson);
        JsonUtils.putString(json, "url", url);
    }

    private void pointsToJson(JSONArray towrite) {
        int n = intervals.size();
        for (int i = 0; i < n; i++) {
            WeatherInterval point = intervals.get(i);
            JSONObject node = new JSONObject();
            JsonUtils.putString(node, "start", TimeUtils.formatDate(point.getStart()));
            point.getWeather().writeJson(node);
            // Only the last node gets finish, which is where readJson looks for the last
            // interval's end.
            if (i == n - 1) {
                JsonUtils.putString(node, "finish", finishDateString);
            }
            towrite.put(node);
        }
    }

    private WeatherInterval requestForecastIntervalFromNode(JSONObject node) {
        WeatherInterval interval = requestForecastInterval();

        String startString = JsonUtils.getString(node, "start");
        // A node without start throws instead of being skipped, which aborts the whole readJson.
        if (startString == null) {
            throw new RuntimeException("start missing, n...\n" + JsonUtils.formatNode(node));
        }
        interval.setStart(TimeUtils.parseDate(startString));
        interval.getWeather().readJson(node);
        // An amount value supplies the rate. It also supplies the intensity, through
        // mapRainRateToIntensity(rate), but only when readJson found none. A missing or NaN value
        // changes neither.
        JSONObject rainJson = JsonUtils.getJsonObject(node, "sky/precipitation", false);
        if (rainJson != null) {
            Precipitation rain = interval.getWeather().sky.precipitation;
            JSONObject amountJson = JsonUtils.getJsonObject(rainJson, "amount");
            if (amountJson != null && JsonUtils.getString(amountJson, "value") != null) {
                float rate = JsonUtils.getFloat(amountJson, "value");
                if (!Float.isNaN(rate)) {
                    if (rain.intensity == null) {
                        rain.intensity = WeatherUtil.mapRainRateToIntensity(rate);
                    }
                    rain.rate = rate;
                }
            }
        }
        // readJson above invalidated the weather, so apply here validates the derived parts and
        // dispatches onChange.
        interval.getWeather().apply();
        return interval;
    }

    private WeatherInterval requestForecastInterval() {
        WeatherInterval forecastInterval;
        // A reused interval has its next link cleared; the caller overwrites its start and
        // weather.
        if (myForecastPointCacheTail < myForecastIntervalCache.size()) {
            forecastInterval = myForecastIntervalCache.get(myForecastPointCacheTail);
            forecastInterval.setNext(null);
        }
        else {
            forecastInterval = new WeatherInterval();
            myForecastIntervalCache.add(forecastInterval);
        }
        myForecastPointCacheTail++;
        return forecastInterval;
    }

}
