/*
 * Keeps a moment's MomentWeather in step with the location's current and forecast weather. Every
 * listener ends in invalidate, which only marks the host delta's weather flag. The host later
 * calls apply, which runs validate once until the next invalidate. validate adjusts the live-timer
 * subscription and rebuilds the weather from current or forecast data, depending on how far the
 * moment lies from now. It then lays debug overrides on top and applies the result.
 * setEnabled(true) attaches the listeners and dispose detaches them.
 */
package yo.lib.model.location.moment;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.TimeUtils;
import rs.lib.util.Timer;
import rs.lib.util.Utils;

import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.location.weather.WeatherInterval;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.MomentWeatherOriginal;
import yo.lib.model.weather.model.part.Clouds;

public class MomentWeatherController {
	public static final String MAIN_ACTIVITY_LOCATION_NAME = "main moment model";
	/**
	 * less then this duration we choose live nowcasting interval,no matter what
	 */
	private static final long NOWCASTING_EXPIRATION_AGE_MS = 15 * 60 * 1000;
	private EventListener onLocationChange = (EventListener<Event>) (Event e) -> {
        invalidate();
    };

	private EventListener onMomentChange = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			// Flags the moment part of the delta as well, so the host sees both the moment change
			// and the weather change.
			myHost.requestDelta().moment = true;
			invalidate();
		}
	};

	private EventListener onLocationWeatherTaskLaunch = (EventListener<Event>) (Event e) -> {

    };

	/**
	 * Subscribed only while the moment is live and current weather comes from nowcasting (see
	 * updateLiveTimer), so stale nowcasting is re-checked on every tick.
	 */
	private EventListener<Event> onLiveTick = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			if (MAIN_ACTIVITY_LOCATION_NAME.equals(myHost.getName())) {
				Logger.logDebug("MomentWeatherController.onLiveTick(), name=" + myHost.getName());
			}
			// The invalidate is posted to the location's thread controller instead of running on
			// the timer's thread.
			myHost.location.getThreadController().post(()->{
                invalidate();
                return null;
            });
		}
	};
	
	private EventListener onDebugWeatherChange = (EventListener<Event>) (Event e) -> {
        invalidate();
    };
	private MomentWeather myDebugWeather;
	
	private MomentModel myHost;
	private MomentWeather myWeather;
	private boolean myIsValid = false;
	private boolean myIsEnabled = false;
	/**
	 * -1 means no limit; otherwise it is the day count at which updateWeather marks the weather as
	 * limited.
	 */
	private int myLimitedDaysCount = -1;

	public MomentWeatherController(MomentModel host, MomentWeather weather) {
		myHost = host;
		myWeather = weather;
	}
	

	/**
	 * After dispose, apply must not be called, because validate dereferences myWeather.
	 */
	public void dispose() {
		setEnabled(false);
		myWeather = null;
		if (myDebugWeather != null) {
			myDebugWeather.onChange.remove(onDebugWeatherChange);
			myDebugWeather = null;
		}
		
		Timer timer = myHost.location.getManager().getLiveTimer();
		// The timer subscription exists only if updateLiveTimer added it, hence the check before
		// removing.
		if (timer.tickEvent.has(onLiveTick))timer.tickEvent.remove(onLiveTick);
	}
	
	/**
	 * A repeated value is a no-op. Enabling ends with invalidate, so the next apply rebuilds the
	 * weather.
	 */
	public void setEnabled(boolean value) {
		if (myIsEnabled == value) return;
		myIsEnabled = value;
		if (myHost.location.weather == null) throw new RuntimeException("myHost.location.weather is null");
		if (!value) {
			myHost.location.onChange.remove(onLocationChange);
			myHost.location.weather.onNewTask.remove(onLocationWeatherTaskLaunch);
			myHost.moment.onChange.remove(onMomentChange);
		}
		else {
			myHost.location.onChange.add(onLocationChange);
			myHost.location.weather.onNewTask.add(onLocationWeatherTaskLaunch);
			myHost.moment.onChange.add(onMomentChange);
			invalidate();
		}
	}

	/**
	 * The valid flag is cleared even when no delta is available; in that case the host is not told
	 * and only a log entry is written.
	 */
	public void invalidate()
	{
		myIsValid = false;
		MomentModelDelta d = myHost.requestDelta();
		if (d == null) {
			Logger.logSevere("MomentWeatherController, delta is null");
			return;
		}
		d.weather = true;
	}
	
	/**
	 * Runs validate at most once per invalidate. The flag is set after validate, so if validate
	 * throws, the next apply retries.
	 */
	public void apply()
	{
		if (myIsValid) return;
		validate();
		myIsValid = true;
	}
	
	private void validate()
	{
		updateLiveTimer();
		updateWeather();
		debugOverrideWeather();
		myWeather.apply();
	}
	
	private void updateWeather() {
		MomentWeather w = myWeather;

		// Cleared first so that only the paths calling fillOriginal leave original data behind.
		w.originalWeather.clear();
		
		if (myHost.moment.isLive()) {
			updateLiveWeather();
			return;
		}

		LocationWeather locationWeather = myHost.location.weather;
		long forecastGmt = myHost.moment.getGmt();
		long nowGmt = TimeUtils.getCurrentGmt();
		long startGmt = myHost.moment.getStartGmt();
		long endGmt = myHost.moment.getEndGmt();
		myWeather.setLimited(myLimitedDaysCount != -1 && TimeUtils.daysBetween(endGmt, startGmt) >= myLimitedDaysCount);
		// Signed hours from now; for example, a moment 90 minutes ahead gives 1.5, and past
		// moments give negative values.
		float hoursFromNow = (forecastGmt - nowGmt) / 1000.f / 60 / 60;

		// Past moments within the advantage radius show current weather; older ones are cleared,
		// since no history is kept.
		if (hoursFromNow <= 0) {
			if (Math.abs(hoursFromNow) < MomentWeather.CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS) {
				reflectCurrent();
				return;
			}
			w.clear();
			return;
		}

		ForecastWeather forecastWeather = locationWeather.forecast;
		WeatherInterval interval = forecastWeather.findForecastIntervalForGmt(forecastGmt);

		float radius = MomentWeather.CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS;
		float tailSize = MomentWeather.DEFAULT_CLOUD_TRANSITION_TIME_HOURS;
		// Near-future moments. With the foreca provider, anything beyond half an hour uses the
		// forecast directly, and otherwise the blend runs from now to now + 30 minutes (1.8E06
		// ms). Other providers show live weather until radius - tailSize hours, then blend over
		// the last tailSize hours of the radius.
		if (Math.abs(hoursFromNow) < radius) {
			if (interval == null) {
				updateLiveWeather();
				return;
			}
			boolean foreca = "foreca".equals(forecastWeather.getDataProviderId());
			float nowFloat = nowGmt;
			// 3.6E06F ms in an hour
			long transitionStart = (long) ((radius - tailSize) * 3.6E06F + nowFloat);
			long transitionEnd = (long) (radius * 3.6E06F + nowFloat);
			if (foreca) {
				if (hoursFromNow > 0.5) {
					reflectForecast(forecastGmt, interval);
					return;
				}
				transitionStart = nowGmt;
				transitionEnd = (long) (nowFloat + 1.8E06F);
			}
			else {
				if (hoursFromNow < (radius - tailSize)) {
					updateLiveWeather();
					return;
				}
			}
			long transitionLength = transitionEnd - transitionStart;
			double transitionLengthMin = transitionLength / 60000.0;
			// Fraction of the way through the transition. For example, with foreca and a moment 15
			// minutes ahead, the start is now, the end is now + 30 minutes, p = 0.5 and the length
			// is 30 minutes.
			float p = (float) (forecastGmt - transitionStart) / transitionLength;
			interpolateBetweenCurrentAndForecast(p, interval, (long)transitionLengthMin);
			return;
		}

		// The first interval tells whether the moment lies before the forecast begins; such
		// moments get live weather instead of being cleared.
		WeatherInterval closestInterval = null;
		if (forecastWeather.getForecastIntervals().size() != 0) closestInterval = forecastWeather.getForecastIntervals().get(0);
		boolean beforeIntervals =  false;
		if (interval == null && closestInterval != null) {
			if (forecastGmt < closestInterval.getStart()) beforeIntervals = true;
		}
		if (beforeIntervals) {
			updateLiveWeather();
			return;
		}
		if (!forecastWeather.have()) {
			w.clear();
			return;
		}
		if (interval == null) {
			w.clear();
			return;
		}

		reflectForecast(forecastGmt, interval);
	}

	private void updateLiveWeather() {
		CurrentWeather current = myHost.location.weather.current;
		// In debug builds, current weather must also actually have data before it is used.
		if (!current.isExpired() && (!Logger.debug || current.have())) {
			if ("foreca-nowcasting".equals(current.getLastResponseProviderId())) {
				updateLiveWeatherOfNowcasting();
				return;
			}
			reflectCurrent();
			return;
		}
		updateLiveWeatherFromForecast();
	}
	
	/**
	 * Nowcasting younger than 15 minutes is shown as is; a negative age, meaning an update time in
	 * the future, counts as fresh. Older nowcasting still wins when the forecast is not foreca,
	 * has no interval for now, or when the nowcasting is under an hour old and the interval is
	 * longer than 30 minutes. Otherwise the forecast for now is shown, with current's status
	 * recorded in originalWeather.
	 */
	private void updateLiveWeatherOfNowcasting() {
		CurrentWeather current = myHost.location.weather.current;
		long now = TimeUtils.getCurrentGmt();
		long nowcastingAge = now - current.getUpdateTime();

		if (MAIN_ACTIVITY_LOCATION_NAME.equals(myHost.getName())) Logger.logDebug("live-nowcasting, current.min=" + nowcastingAge / 60000);

		if (nowcastingAge < 0) nowcastingAge = 0;
		if (nowcastingAge < NOWCASTING_EXPIRATION_AGE_MS) {
			reflectCurrent();
			return;
		}

		ForecastWeather forecastWeather = myHost.location.weather.forecast;
		String fprovider = forecastWeather.resolveProviderId();
		if (!"foreca".equals(fprovider)) {
			reflectCurrent();
			return;
		}

		WeatherInterval interval = forecastWeather.findForecastIntervalForGmt(now);
		if (interval == null) {
			reflectCurrent();
			return;
		}
		long intervalLength = interval.getEnd() - interval.getStart();
		if (nowcastingAge < 60 * 60 * 1000 && intervalLength > 30 * 60 * 1000) {
			reflectCurrent();
			return;
		}

		fillOriginal(current);
		
		reflectForecast(now);
	}

	/**
	 * Records current's status as the original, then shows the forecast for the present time.
	 */
	private void updateLiveWeatherFromForecast() {
		CurrentWeather current = myHost.location.weather.current;
		fillOriginal(current);

		long now = TimeUtils.getCurrentGmt();
		reflectForecast(now);
	}

	/**
	 * updateLiveWeather first fills myWeather with the live value, which may itself come from the
	 * forecast. That value is then blended in place toward the interval's weather.
	 */
	private void interpolateBetweenCurrentAndForecast(float p, WeatherInterval interval, long transitionLengthMin) {
		updateLiveWeather();
		MomentWeather nowcastingWeather = myWeather;
		MomentWeather forecastWeather = interval.getWeather();
		interpolateWeather(p, nowcastingWeather, forecastWeather, transitionLengthMin);
	}

	private void reflectCurrent() {
		CurrentWeather current = myHost.location.weather.current;
		myWeather.setContent(current.getWeather());
		myWeather.setExpired(current.isExpired());
		myWeather.setSource("current");
		myWeather.providerId = current.getLastResponseProviderId();
		myWeather.link = current.getWeatherLink();
	}

	private void reflectForecast(long forecastGmt) {
		ForecastWeather forecastWeather = myHost.location.weather.forecast;
		WeatherInterval interval = forecastWeather.findForecastIntervalForGmt(forecastGmt);

		// With no covering interval, myWeather keeps its previous content.
		if (interval == null) return;

		if (MAIN_ACTIVITY_LOCATION_NAME.equals(myHost.getName())) {
			Logger.logDebug("Live weather reported from forecast, provider=" + forecastWeather.resolveProviderId() + ", client=" + myHost.location.name + "\nForecast interval...\nstart=" + TimeUtils.timeToString(interval.getStart()) + "\nend=" + TimeUtils.timeToString(interval.getEnd()) + "\n\n");
		}
		reflectForecast(forecastGmt, interval);
	}

	/**
	 * Copies and applies the interval's weather, then blends toward the next interval by position
	 * inside this one. For example, an interval from 12:00 to 15:00 and a moment at 13:30 give p1
	 * = 0.5 and a 180-minute transition. An error is only ever set here, never cleared.
	 */
	private void reflectForecast(long forecastGmt, WeatherInterval interval) {
		ForecastWeather forecastWeather = myHost.location.weather.forecast;

		if (forecastWeather.error != null) myWeather.setError(forecastWeather.error);
				
		myWeather.setContent(interval.getWeather());
		myWeather.apply();
		myWeather.setExpired(false);
		myWeather.updateTime.value = forecastWeather.getUpdateTime();
		myWeather.setSource("forecast");
		myWeather.providerId = forecastWeather.getDataProviderId();
		myWeather.link = forecastWeather.getWeatherLink();

		if (interval.getNext() == null) return;

		long intervalLength = interval.getEnd() - interval.getStart();
		float p1 = forecastGmt - interval.getStart();
		p1 /= intervalLength;

		MomentWeather nextWeather = interval.getNext().getWeather();
		interpolateWeather(p1, myWeather, nextWeather, (long) (intervalLength / 60 / 1000));
	}

	/**
	 * Numeric fields are blended linearly by p; forecastA is modified in place.
	 */
	private void interpolateWeather(float p, MomentWeather forecastA, MomentWeather forecastB, long transitionLengthMin) {
		forecastA.temperature.interpolate(forecastB.temperature, p);
		forecastA.wind.speed.interpolate(forecastB.wind.speed, p);
		forecastA.wind.gustsSpeed.interpolate(forecastB.wind.gustsSpeed, p);
		forecastA.wind.direction.interpolate(forecastB.wind.direction, p);
		forecastA.pressure.interpolate(forecastB.pressure, p);
		forecastA.humidity.interpolate(forecastB.humidity, p);
		
		// Minutes into the final 40 minutes of the transition. For example, with a length of 180
		// and p = 0.9, 162 - 140 = 22 gives a mix of 0.55. With p = 0.5, 90 - 140 is negative, so
		// visibility and clouds stay as in A. For transitions shorter than 40 minutes, the mix is
		// already positive at p = 0.
		long p1 = (long)(p * transitionLengthMin) - (transitionLengthMin - 40);
		
		float visibilityMix = p1 / (float)40;
		if (visibilityMix > 1) visibilityMix = 1;

		if (visibilityMix < 0) return;
		
		forecastA.visibility.interpolate(forecastB.visibility, visibilityMix);

		Clouds cloudsA = forecastA.sky.clouds;
		Clouds cloudsB = forecastB.sky.clouds;
		
		// Cloud strings cannot be averaged, so a change is stored as a transition phase plus the
		// next cloud value.
		if (!Utils.equal(cloudsA.getValue(), cloudsB.getValue())) {
			forecastA.sky.setCloudsTransitionPhase(visibilityMix);
			forecastA.sky.cloudsNext.setString(cloudsB);
		}
	}

	private void updateLiveTimer()
	{
		String providerId = myHost.location.weather.current.getLastResponseProviderId();
		boolean m = myHost.moment.isLive() && "foreca-nowcasting".equals(providerId);
		
		Timer t = myHost.location.getManager().getLiveTimer();
		
		// Returns when the subscription already matches, so the listener is never added twice.
		if (m == t.tickEvent.has(onLiveTick)) return;
		if (m) t.tickEvent.add(onLiveTick);
		else t.tickEvent.remove(onLiveTick);
	}
	
	/**
	 * Each field the debug weather provides overwrites the computed weather. Precipitation also
	 * clears visibility, and a present thunderstorm forces overcast clouds.
	 */
	private void debugOverrideWeather()
	{
		MomentWeather w = myDebugWeather;
		if (w == null) return;
		MomentWeather target = myWeather;
		if (w.have) target.have = true;
		if (w.temperature.isProvided()) target.temperature.setNumber(w.temperature);
		if (w.sky.clouds.getValue() != null) target.sky.clouds.setString(w.sky.clouds);
		
		if (w.sky.precipitation.isProvided()) {
			target.sky.precipitation.setContent(w.sky.precipitation);
			target.visibility.clear();
		}
				
		if (w.sky.thunderstorm.isProvided()) {
			target.sky.thunderstorm.setContent(w.sky.thunderstorm);
			if (w.sky.thunderstorm.have()) {
				target.sky.description.setValue("Thunderstorm");
				target.sky.clouds.setValue("overcast");
			}
			else {
				target.sky.description.setValue("Thunderstorm");	
			}
		}
		
		if (w.wind.speed.isProvided()) {
			target.wind.speed.setNumber(w.wind.speed);
			target.wind.speed.calm = w.wind.speed.calm;
			target.wind.gustsSpeed.setNumber(w.wind.gustsSpeed);
		}
				
		if (w.wind.direction.isProvided()) {
			target.wind.direction.setNumber(w.wind.direction);
			target.wind.direction.variable = w.wind.direction.variable;
		}
		
		if (w.visibility.isProvided()) target.visibility.set(w.visibility);

		if (w.humidity.isProvided()) target.humidity.setNumber(w.humidity);
	
	}

	/**
	 * The listener makes later edits to the debug weather trigger invalidate.
	 */
	public void setDebugWeather(MomentWeather value) {
		myDebugWeather = value;
		if (myDebugWeather != null) {
			myDebugWeather.onChange.add(onDebugWeatherChange);
		}
		invalidate();
	}

	public void setLimitedDaysCount(int value) {
		if (myLimitedDaysCount == value) return;
		myLimitedDaysCount = value;
		invalidate();
	}

	/**
	 * Records current weather's status while the forecast supplies the shown values.
	 */
	private void fillOriginal(CurrentWeather current) {
		MomentWeatherOriginal o = myWeather.originalWeather;
		o.source = "current";
		o.error = current.weather.getError();
		o.have = current.have();
		o.expired = current.isExpired();
		o.updateTime = current.getUpdateTime();
	}

	/**
	 * Created lazily with the change listener attached, so edits made through the returned object
	 * trigger invalidate.
	 */
	public MomentWeather getDebugWeather() {
		if (myDebugWeather == null) {
			myDebugWeather = new MomentWeather();
			myDebugWeather.onChange.add(onDebugWeatherChange);
		}
		return myDebugWeather;
	}
}
