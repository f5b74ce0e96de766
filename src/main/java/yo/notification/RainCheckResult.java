package yo.notification;

import rs.lib.AppException;
import rs.lib.time.TimeUtils;
import yo.lib.model.weather.model.MomentWeather;

/**
 * What a rain check found for today. weathers holds, by kind, the most probable weather seen:
 * 0 any kind (the main weather), 1 rain, 2 hail, 3 thunderstorm. times holds, by time of day, the
 * local time of a rainy moment: 0 morning, 1 daytime, 2 evening, 3 night (0 when none).
 */
public class RainCheckResult {
    public final MomentWeather[] weathers = new MomentWeather[4];
    public final long[] times = new long[4];
    public AppException error;

    /**
     * The weather kind's slot: 3 thunderstorm, 2 hail, 1 rain, -1 when the weather brings none of
     * them.
     */
    public static int indexForWeather(MomentWeather w) {
        if (w.sky.thunderstorm.have()) {
            return 3;
        }
        if (w.sky.precipitation.isHail()) {
            return 2;
        }
        if (w.sky.precipitation.isRain()) {
            return 1;
        }
        return -1;
    }

    /**
     * The time of day of a local time: 6-12 morning, 12-18 daytime, 18-24 evening, 0-6 night.
     */
    public static int indexForTime(long localTime) {
        long hours = TimeUtils.getHours(localTime);
        if (hours < 6) {
            return 3;
        }
        if (hours < 12) {
            return 0;
        }
        if (hours < 18) {
            return 1;
        }
        return 2;
    }

    /**
     * The weather becomes the main one unless the main one is more probable; an unknown
     * probability counts as the highest.
     */
    public void addWeather(MomentWeather weather) {
        MomentWeather main = weathers[0];
        if (main != null) {
            float probability = weather.sky.precipitation.probability;
            float mainProbability = main.sky.precipitation.probability;
            if (Float.isNaN(mainProbability) || (!Float.isNaN(probability) && probability <= mainProbability)) {
                return;
            }
        }
        weathers[0] = weather;
    }

    /**
     * The morning slot gets the time of the current weather: now.
     */
    public void fillFirstSlot() {
        times[0] = TimeUtils.getCurrentGmt();
    }

    public MomentWeather getWeather() {
        return weathers[0];
    }

    /**
     * The most probable weather of the main weather's own kind.
     */
    public MomentWeather getSecondaryWeather() {
        MomentWeather main = weathers[0];
        if (main == null) {
            return null;
        }
        int index = indexForWeather(main);
        return index == -1 ? null : weathers[index];
    }
}
