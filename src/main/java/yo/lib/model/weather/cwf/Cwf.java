/*
 * Defines the string values for weather source, sky, mist, visibility, precipitation and
 * intensity, and picks one forecast interval out of several. getPriority ranks a MomentWeather: 3
 * when its sky reports a thunderstorm, otherwise 2 for rain or hail, and 1 for anything else,
 * including snow and no precipitation. pickWeatherIntervalByPriorityAndIntensity walks a list
 * using that rank. A higher rank replaces the current pick. At equal rank, a stronger
 * precipitation intensity replaces it.
 */
package yo.lib.model.weather.cwf;

import java.util.List;

import rs.lib.util.Utils;

import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;

public class Cwf {

    public final static String NO_TRANSLATE = "no_translate";

    /************************************** SOURCE ************************************/

    public final static String SOURCE_PWS = "pws";

    /************************************** SKY ************************************/

    public static final String CLOUDS_CLEAR = "clear";
    public static final String CLOUDS_FAIR = "fair";
    public static final String CLOUDS_PARTLY_CLOUDY = "partlyCloudy";
    public static final String CLOUDS_MOSTLY_CLOUDY = "mostlyCloudy";
    public static final String CLOUDS_OVERCAST = "overcast";

    public final static String MIST_FOG = "fog";
    public final static String MIST_DUST = "dust";
    public final static String MIST_HAZE = "haze";
    public final static String MIST_SMOKE = "smoke";

    /************************************** VISIBILITY ************************************/

    public final static String VISIBILITY_UNLIMITED = "unlimited";

    public final static int DEFAULT_OVERCAST_VISIBILITY_M = 8000;
    public final static int DEFAULT_MOSTLY_CLOUDY_VISIBILITY_M = 4500;

    public final static int VISIBILITY_UNLIMITED_DISTANCE = 50000;

    /************************************** PRECIPITATION ************************************/

    public static final String PRECIP_NO = "no";
    public static final String PRECIP_RAIN = "rain";
    public static final String PRECIP_SNOW = "snow";
    public static final String PRECIP_HAIL = "hail";

    /************************************** INTENSITY ************************************/

    public static final String INTENSITY_UNKNOWN = "unknown";
    public static final String INTENSITY_LIGHT = "light";
    public static final String INTENSITY_REGULAR = "regular";
    public static final String INTENSITY_HEAVY = "heavy";

    /************************************** CWF METHODS ************************************/

    /**
     * Thunder > rain, hail > anything else.
     * With equal priority, a stronger precipitation intensity wins.
     */
    public static WeatherInterval pickWeatherIntervalByPriorityAndIntensity(List<WeatherInterval> list) {
        // The list must hold at least one interval; this assertion checks that.
        Utils.assertFalse(list.isEmpty(), "List empty");
        WeatherInterval best = null;
        // A single interval is returned without its rank being computed.
        if (list.size() == 1) {
            best = list.get(0);
            return best;
        }
        for (int i = 0; i < list.size(); i++) {
            WeatherInterval interval = list.get(i);
            if (best == null) {
                best = interval;
                continue;
            }
            int bestPriority = getPriority(best.getWeather());
            int currentPriority = getPriority(interval.getWeather());
            // Only the current pick's precipitation is checked here. Snow counts as precipitation
            // even though it ranks 1, the same as dry weather.
            boolean bestHasPrecip = best.getWeather().sky.precipitation.isRain() || best.getWeather().sky.precipitation.isSnow() || best.getWeather().sky.precipitation.isHail();

            // A tie replaces the pick only when compareIntensity, called with (pick, current),
            // returns below zero. Otherwise the earlier interval stays.
            if (currentPriority == bestPriority && bestHasPrecip && (WeatherUtil.compareIntensity(best.getWeather().sky.precipitation.intensity, interval.getWeather().sky.precipitation.intensity) < 0)) {
                best = interval;
            }

            // Trace for [light rain, thunderstorm, heavy rain]. Light rain becomes the pick. The
            // thunderstorm's 3 beats 2 and replaces it. Heavy rain's 2 is below 3 and fails the
            // tie test, so the thunderstorm is returned.
            if (currentPriority > bestPriority) {
                best = interval;
            }
        }
        return best;
    }

    public static int getPriority(MomentWeather weather) {
        // A thunderstorm outranks every precipitation mode, so it is checked before the mode is
        // read.
        if (weather.sky.thunderstorm.have()) {
            return 3;
        }
        return getPrecipPriority(weather.sky.precipitation.mode);
    }

    public static int getPrecipPriority(String rain) {
        // mode must not be null, because switching on a null String throws NullPointerException.
        // Snow, no precipitation and any other mode fall through to 1.
        switch (rain) {
            case Cwf.PRECIP_RAIN:
            case Cwf.PRECIP_HAIL:
                return 2;
        }
        return 1;
    }

}
