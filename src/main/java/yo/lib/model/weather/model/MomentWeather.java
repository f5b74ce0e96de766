/*
 * Holds the weather for one moment: temperature, sky, wind, water, humidity, pressure, visibility
 * and UV index, with derived dew point and feels-like values, plus provider, station, update time
 * and an optional error. Each setter, and each of clear, setContent and readJson, marks the object
 * invalid. apply then revalidates the derived parts once and dispatches onChange, so callers make
 * their changes first and call apply afterwards. readJson and writeJson convert to and from a JSON
 * node, and setContent copies another instance. originalWeather is kept apart: it is neither
 * copied nor serialized here.
 */
package yo.lib.model.weather.model;

import java.util.Iterator;

import org.json.JSONObject;

import rs.lib.AppException;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtils;
import rs.lib.util.StringUtils;

import yo.lib.model.weather.model.part.DewPoint;
import yo.lib.model.weather.model.part.FeelsLikeTemperature;
import yo.lib.model.weather.model.part.Pressure;
import yo.lib.model.weather.model.part.SmartVisibility;
import yo.lib.model.weather.model.part.Water;
import yo.lib.model.weather.model.part.WeatherLink;
import yo.lib.model.weather.model.part.WeatherSky;
import yo.lib.model.weather.model.part.Wind;
import yo.lib.model.yodata.YoDate;
import yo.lib.model.yodata.YoInt;
import yo.lib.model.yodata.YoNumber;
import yo.lib.model.yodata.YoValue;

public final class MomentWeather {

    /**
     * True when the node holds weather. readJson sets it from the value flag and recomputes it
     * when an error is present.
     */
    public boolean have = false;

    private String mySource;

    public String providerId;

    private AppException myError;

    public WeatherLink link;

    public String stationId;

    private boolean myExpired = false;

    private boolean myLimited = false;

    // holds source weather and is not copied in setContent
    public MomentWeatherOriginal originalWeather = new MomentWeatherOriginal();

    /************************************** Weather parts ************************************/
    public YoNumber temperature;

    public WeatherSky sky;

    public Wind wind;

    public Water water;

    public YoNumber humidity;

    public Pressure pressure;

    public FeelsLikeTemperature feelsLikeTemperature;

    public DewPoint dewPoint;

    public SmartVisibility visibility;

    public YoInt ultraVioletIndex;

    /**
     * Starts true, so apply does nothing until some change calls invalidate.
     */
    private boolean myIsValid = true;

    public Signal onChange;

    public YoDate updateTime;

    public static float CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS = (float) 0.5;

    public static float DEFAULT_CLOUD_TRANSITION_TIME_HOURS = (float) 0.5;

    {
        onChange = new Signal();
        temperature= new YoNumber();
        sky = new WeatherSky();
        wind = new Wind();
        water = new Water();
        humidity = new YoNumber();
        pressure = new Pressure();
        // dewPoint, feelsLikeTemperature and visibility are built on these same temperature,
        // humidity, wind and sky objects, so those fields must be updated in place. Assigning a
        // new object to one of them would leave the derived parts reading the old one.
        dewPoint = new DewPoint(temperature, humidity);
        feelsLikeTemperature = new FeelsLikeTemperature(temperature, humidity, wind);
        visibility = new SmartVisibility(sky);
        ultraVioletIndex = new YoInt();
        updateTime = new YoDate();
    }

    /**
     * Keeps providerId, stationId, link, error, expired and limited as they are. Of visibility,
     * only the raw reading is cleared, and dewPoint is not cleared directly.
     */
    public void clear() {
        invalidate();

        temperature.clear();
        feelsLikeTemperature.clear();
        sky.clear();
        wind.clear();
        water.clear();
        humidity.clear();
        pressure.clear();
        visibility.raw.clear();
        ultraVioletIndex.clear();

        mySource = null;
        updateTime.clear();
        have = false;

        originalWeather.clear();
    }

    /**
     * Copies neither providerId nor link, nor the expired and limited flags.
     */
    public void setContent(MomentWeather w) {
        invalidate();

        temperature.setNumber(w.temperature);
        feelsLikeTemperature.setContent(w.feelsLikeTemperature);
        sky.setContent(w.sky);
        wind.setContent(w.wind);
        water.setContent(w.water);
        humidity.setNumber(w.humidity);
        pressure.setContent(w.pressure);
        // Visibility is cleared, given the other's raw reading and validated at once, without
        // waiting for apply.
        visibility.clear();
        visibility.raw.set(w.visibility.raw);
        visibility.validate();

        ultraVioletIndex.setNumber(w.ultraVioletIndex);

        mySource = w.getSource();

        stationId = w.stationId;

        updateTime.setDate(w.updateTime);

        have = w.have;

        // The error is wrapped in a new AppException built from the other's error, not shared.
        myError = w.myError == null ? null : new AppException(w.myError);

        // the original weather is not copied
    }

    public void readJson(JSONObject json) {
        invalidate();

        if (json == null) {
            // A null node clears all weather parts instead of keeping old values.
            clear();
            return;
        }

        temperature.reflectJson(JsonUtils.getJsonObject(json, "temperature"));
        // feelsLike fills only the custom value of feelsLikeTemperature.
        feelsLikeTemperature.getCustomValue().reflectJson(JsonUtils.getJsonObject(json, "feelsLike"));
        sky.reflectJson(JsonUtils.getJsonObject(json, "sky"));
        wind.reflectJson(JsonUtils.getJsonObject(json, "wind"));
        water.reflectJson(JsonUtils.getJsonObject(json, "water"));
        humidity.reflectJson(JsonUtils.getJsonObject(json, "humidity"));
        pressure.reflectJson(JsonUtils.getJsonObject(json, "pressure"));
        visibility.raw.reflectJson(JsonUtils.getJsonObject(json, "visibility"));
        ultraVioletIndex.reflectJson(JsonUtils.getJsonObject(json, "ultraVioletIndex"));

        updateTime.reflectJson(JsonUtils.getJsonObject(json, "updateTime"));
        providerId = JsonUtils.getString(JsonUtils.getJsonObject(json, "provider"), "id");
        stationId = JsonUtils.getString(JsonUtils.getJsonObject(json, "station"), "id");

        // have comes from the node's "value" flag, which JsonUtils.getBoolean reads, and is false
        // when it is absent.
        Boolean has = JsonUtils.getBoolean(json);
        have = has == null ? false : has.booleanValue();

        boolean hasError = json.has("error");
        int props;
        // Reset here, so a node without an error key drops any earlier error.
        myError = null;
        if (hasError) {
            // weather is present when there is any key besides the error
            have = false;
            props = 0;
            // The count reaches 2 on the second key. With keys error and temperature, have becomes
            // true; a node holding only error leaves it false, overriding the value flag.
            for (Iterator<String> i = json.keys(); i.hasNext(); ) {
                props++;
                if (props > 1) {
                    have = true;
                    break;
                }
                i.next();
            }
            JSONObject error = JsonUtils.getJsonObject(json, "error");
            String id = JsonUtils.getString(error, "id");
            String message = JsonUtils.getString(error, "message");
            // The id and message come from the nested error object.
            myError = new AppException(id, message);
        }
    }

    /**
     * Writes no error, source or feelsLike, so an error or custom feels-like value does not survive
     * a write/read round trip; the have flag is written as the node's value, where readJson finds
     * it.
     */
    public void writeJson(JSONObject json) {
        WeatherLink link = this.link;
        // link and sky are written only when set. readJson does not read link back.
        if (link != null) JsonUtils.putJson(json, "link", link.toJson());
        WeatherSky s = this.sky;
        if (s != null) JsonUtils.putJson(json, "sky", s.toJson());
        JsonUtils.putJson(json, "temperature", this.temperature.toJson());
        JsonUtils.putJson(json, "wind", this.wind.toJson());
        JsonUtils.putJson(json, "water", this.water.toJson());
        JsonUtils.putJson(json, "humidity", this.humidity.toJson());
        JsonUtils.putJson(json, "pressure", this.pressure.toJson());
        JsonUtils.putJson(json, "visibility", this.visibility.raw.toJson());
        JsonUtils.putJson(json, "ultraVioletIndex", this.ultraVioletIndex.toJson());
        JsonUtils.putJson(json, "updateTime", this.updateTime.toJson());
        JsonUtils.putJson(json, "provider", new YoValue(providerId, "id").toJson());
        JsonUtils.putJson(json, "station", new YoValue(stationId, "id").toJson());
        JsonUtils.putBoolean(json, "value", have);
    }

    public void setLimited(boolean limited) {
        myLimited = limited;
        invalidate();
    }

    public boolean getLimited() {
        return myLimited;
    }

    public void apply() {
        // A valid object returns at once, so repeated apply calls dispatch onChange only once per
        // batch of changes.
        if (myIsValid) return;
        validate();
        onChange.dispatch(null);
    }

    /**
     * Only these three derived parts are recomputed. Every other part stays as read or set.
     */
    private void validate() {
        myIsValid = true;
        feelsLikeTemperature.validate();
        visibility.validate();
        dewPoint.validate();
    }

    public void invalidate() {
        myIsValid = false;
    }

    /**
     * The limited, expired, source and error setters each invalidate, so apply must follow before
     * listeners hear of the change.
     */
    public void setSource(String source) {
        mySource = source;
        invalidate();
    }

    public String getSource() {
        return mySource;
    }

    public void setError(AppException error) {
        myError = new AppException(error);
        invalidate();
    }

    public AppException getError() {
        return myError;
    }

    public void setExpired(boolean value) {
        myExpired = value;
        invalidate();
    }

    public boolean isExpired() {
        return myExpired;
    }

    public boolean isSubstituted() {
        // True once originalWeather has a source set.
        return originalWeather.source != null;
    }

    public void dispose() {
    }

    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();

        // Prints one line per provided part, starting with "no weather" when have is false, and
        // ends with an empty line. Temperature and feels-like are rounded to whole numbers; for
        // example, 21.6 prints as 22.
        if (!have) {
            buffer.append("no weather");
            buffer.append("\n");
        }

        if (temperature.isProvided()) {
            buffer.append("temperature: " + Math.round(temperature.getValue()));
            buffer.append("\n");
        }

        if (feelsLikeTemperature.isProvided()) {
            buffer.append("feels like: " + Math.round(feelsLikeTemperature.getValue()));
            buffer.append("\n");
        }

        if (sky.isProvided()) {
            buffer.append("sky:\n" + StringUtils.indent(sky + ""));
            buffer.append("\n");
        }
        if (wind.isProvided()) {
            buffer.append("wind:\n" + StringUtils.indent(wind + ""));
            buffer.append("\n");
        }

        if (water.isProvided()) {
            buffer.append("water: " + water);
            buffer.append("\n");
        }

        if (humidity.isProvided()) {
            buffer.append("humidity: " + humidity);
            buffer.append("\n");
        }

        if (pressure.isProvided()) {
            buffer.append("pressure: " + pressure);
            buffer.append("\n");
        }

        if (dewPoint.isProvided()) {
            buffer.append("dew point: " + dewPoint);
            buffer.append("\n");
        }

        if (visibility.raw.isProvided()) {
            buffer.append("visibility: " + visibility.raw);
            buffer.append("\n");
        }

        if (ultraVioletIndex.isProvided()) {
            buffer.append("uv:" + ultraVioletIndex);
            buffer.append("\n");
        }

        if (myError != null) {
            buffer.append("error: " + myError);
            buffer.append("\n");
        }

        if (mySource != null) {
            buffer.append("source: " + mySource);
            buffer.append("\n");
        }

        if (updateTime.isProvided()) {
            buffer.append("update time:" + updateTime);
            buffer.append("\n");
        }

        buffer.append("\n");

        return buffer.toString();
    }

}
