/*
 * Holds the calendar facts of the day on which the host's moment falls. apply() does nothing until
 * invalidate() has been called. It then resolves the season and returns early when the day start,
 * the info object and the season all match the last run. Otherwise it splits the day start into
 * year, month and day, recomputes sunrise and sunset, and dispatches onChange. isNotableDate()
 * compares the stored month and day with fixed dates, computed Easter dates or the country's
 * independence date.
 */
package yo.lib.model.location.moment;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.geo.EarthPosition;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.TemperaturePointRange;
import yo.lib.model.location.weather.WeatherInterval;

/**
 * The local day of a MomentModel's moment: sunrise and sunset, the season and the notable dates
 * (holidays) of the place. apply() recomputes it when the day or the place changed and dispatches
 * onChange.
 */
public class MomentDay {
	public static final int NEW_YEAR = 1;
	public static final int VALENTINE = 2;
	public static final int HALLOWEEN = 3;
	public static final int EASTER = 4;
	public static final int INDEPENDENCE_DAY = 5;

	public Signal<Event> onChange = new Signal<>();

	private final MomentModel myHost;
	private final SunRiseSetTime mySunRiseSetTime = new SunRiseSetTime();
	private boolean myIsValid;
	private long myLocalDayStart = -1;
	private LocationInfo myInfo;
	private String myDebugSeasonId;
	private String mySeasonId;
	private int myYear;
	private int myMonth;
	private int myDayOfMonth;

	public MomentDay(MomentModel host) {
		myHost = host;
	}

	public void invalidate() {
		myIsValid = false;
	}

	/**
	 * True when the day changed and onChange was dispatched.
	 */
	public boolean apply() {
		if (myIsValid) return false;
		myIsValid = true;
		long dayStart = myHost.moment.getLocalDayStart();
		LocationInfo info = myHost.location.getInfo();
		String seasonId = resolveSeasonId(info, dayStart);
		// A null seasonId never counts as unchanged, so a day without a resolvable season is
		// recomputed and dispatched on each apply() after invalidate(). The info is compared by
		// reference.
		if (dayStart == myLocalDayStart && info == myInfo && seasonId != null && seasonId.equals(mySeasonId)) return false;
		myLocalDayStart = dayStart;
		myInfo = info;
		mySeasonId = seasonId;
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.setTimeInMillis(dayStart);
		myYear = c.get(Calendar.YEAR);
		// Calendar months are 0-based; adding 1 gives the 1..12 that SeasonMap and isNotableDate()
		// use.
		myMonth = c.get(Calendar.MONTH) + 1;
		myDayOfMonth = c.get(Calendar.DAY_OF_MONTH);
		computeSunRiseSet(info);
		onChange.dispatch(new Event(Event.Companion.getChange()));
		return true;
	}

	/**
	 * The start of the local day, in local ms.
	 */
	public long getDate() {
		return myLocalDayStart;
	}

	public SunRiseSetTime getSunRiseSetTime() {
		return mySunRiseSetTime;
	}

	public String getSeasonId() {
		return mySeasonId;
	}

	public void setDebugSeasonId(String seasonId) {
		myDebugSeasonId = seasonId;
		// Invalidating makes the next apply() resolve the season again; null restores the normal
		// lookup.
		invalidate();
	}

	public boolean isNotableDate(int id) {
		switch (id) {
			case NEW_YEAR:
				return (myMonth == 12 && myDayOfMonth == 31) || (myMonth == 1 && myDayOfMonth == 1);
			case VALENTINE:
				return myMonth == 2 && myDayOfMonth == 14;
			case HALLOWEEN:
				return myMonth == 10 && myDayOfMonth == 31;
			case EASTER: {
				LocationInfo info = myHost.location.getInfo();
				boolean orthodox = info != null && info.isOrthodoxCountry();
				// Computed for the stored year on each call, by the Orthodox rule for an orthodox
				// country and by the Western rule otherwise.
				int[] md = orthodox ? orthodoxEaster(myYear) : westernEaster(myYear);
				return myMonth == md[0] && myDayOfMonth == md[1];
			}
			case INDEPENDENCE_DAY: {
				LocationInfo info = myHost.location.getInfo();
				if (info == null) return false;
				long date = info.getIndependenceDate();
				// Zero means no independence date. Only month and day are compared, so the stored
				// year does not matter.
				if (date == 0) return false;
				Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				c.setTimeInMillis(date);
				return myMonth == c.get(Calendar.MONTH) + 1 && myDayOfMonth == c.get(Calendar.DAY_OF_MONTH);
			}
		}
		return false;
	}

	/**
	 * The coldest and the warmest forecast intervals starting within [startGmt, endGmt), null
	 * without forecast temperatures there.
	 */
	public TemperaturePointRange findForecastTemperatureRangeGmtForGmtRange(long startGmt, long endGmt) {
		ForecastWeather forecast = myHost.location.weather.forecast;
		List<WeatherInterval> intervals = forecast.getForecastIntervals();
		if (intervals == null) return null;
		TemperaturePointRange range = null;
		// The first in-range interval with a temperature seeds both ends. Later intervals replace
		// min or max only when strictly lower or higher, so ties keep the earlier time. Example:
		// 5, 3, 3, 8 at t1..t4 give min 3 at t2 and max 8 at t4.
		for (WeatherInterval interval : intervals) {
			long t = interval.getStart();
			// Half-open range: an interval starting exactly at endGmt is left out.
			if (t < startGmt || t >= endGmt) continue;
			if (!interval.getWeather().temperature.isProvided()) continue;
			float value = interval.getWeather().temperature.getValue();
			if (range == null) {
				range = new TemperaturePointRange();
				range.min.time = range.max.time = t;
				range.min.value = range.max.value = value;
				continue;
			}
			if (value < range.min.value) {
				range.min.value = value;
				range.min.time = t;
			}
			if (value > range.max.value) {
				range.max.value = value;
				range.max.time = t;
			}
		}
		return range;
	}

	private String resolveSeasonId(LocationInfo info, long dayStart) {
		// Precedence: the debug season first, then the location's own season, then the month's
		// entry in the info's SeasonMap.
		if (myDebugSeasonId != null) return myDebugSeasonId;
		String id = myHost.location.getSeasonId();
		if (id != null) return id;
		if (info == null) return null;
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.setTimeInMillis(dayStart);
		SeasonMap map = info.getSeasonMap();
		return map == null ? null : map.getSeasonForMonth(c.get(Calendar.MONTH) + 1);
	}

	/**
	 * Sunrise and sunset in local ms from midnight (NOAA sunrise equation); 0 when the sun does
	 * not rise or set that day.
	 */
	private void computeSunRiseSet(LocationInfo info) {
		// Reset first, so each early return leaves 0 for both times.
		mySunRiseSetTime.sunrise = 0;
		mySunRiseSetTime.sunset = 0;
		if (info == null) return;
		EarthPosition p = info.getEarthPosition();
		float tz = info.getTimeZone();
		if (p == null || Float.isNaN(tz)) return;
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.setTimeInMillis(myLocalDayStart);
		int n = c.get(Calendar.DAY_OF_YEAR);
		double gamma = 2 * Math.PI / 365 * (n - 1);
		double eqTime = 229.18 * (0.000075 + 0.001868 * Math.cos(gamma) - 0.032077 * Math.sin(gamma)
			- 0.014615 * Math.cos(2 * gamma) - 0.040849 * Math.sin(2 * gamma));
		double decl = 0.006918 - 0.399912 * Math.cos(gamma) + 0.070257 * Math.sin(gamma) - 0.006758 * Math.cos(2 * gamma)
			+ 0.000907 * Math.sin(2 * gamma) - 0.002697 * Math.cos(3 * gamma) + 0.00148 * Math.sin(3 * gamma);
		double lat = Math.toRadians(p.getLatitude());
		// Zenith 90.833 degrees. A cosine outside -1..1 means the sun stays above or below the
		// horizon all day, so both times stay 0.
		double cosHa = Math.cos(Math.toRadians(90.833)) / (Math.cos(lat) * Math.cos(decl)) - Math.tan(lat) * Math.tan(decl);
		if (cosHa > 1 || cosHa < -1) return;
		double ha = Math.toDegrees(Math.acos(cosHa));
		// Solar noon in local minutes: each degree of longitude moves it 4 minutes, and tz shifts
		// it to local time. Example: longitude 15, tz 1 and eqTime 0 give 720 - 60 + 60 = 720.
		// With ha 90, sunrise is 360 (06:00) and sunset is 1080 (18:00).
		double noonMin = 720 - 4 * p.getLongitude() - eqTime + tz * 60;
		mySunRiseSetTime.sunrise = toDayMs(noonMin - 4 * ha);
		mySunRiseSetTime.sunset = toDayMs(noonMin + 4 * ha);
	}

	private static long toDayMs(double minutes) {
		// Wraps any minute count into 0..1440, negatives too: -30 becomes 1410 (23:30). A result
		// of 0 ms becomes 1, since 0 means no sunrise or sunset.
		double m = ((minutes % 1440) + 1440) % 1440;
		long ms = Math.round(m * 60000);
		return ms == 0 ? 1 : ms;
	}

	/**
	 * {month, day} of Easter Sunday (Gregorian computus).
	 */
	static int[] westernEaster(int y) {
		// Example: y = 2024 gives h = 4, l = 5 and m = 0. Then 123 / 31 = 3 and 123 % 31 + 1 = 31,
		// which is 31 March.
		int a = y % 19, b = y / 100, c = y % 100, d = b / 4, e = b % 4;
		int f = (b + 8) / 25, g = (b - f + 1) / 3, h = (19 * a + b - d - g + 15) % 30;
		int i = c / 4, k = c % 4, l = (32 + 2 * e + 2 * i - h - k) % 7, m = (a + 11 * h + 22 * l) / 451;
		int month = (h + l - 7 * m + 114) / 31;
		int day = ((h + l - 7 * m + 114) % 31) + 1;
		return new int[] {month, day};
	}

	/**
	 * {month, day} of Orthodox Easter in the Gregorian calendar (valid 1900-2099).
	 */
	static int[] orthodoxEaster(int y) {
		// Julian-calendar Easter first. Example: y = 2024 gives d = 25 and e = 6, so d + e + 114 =
		// 145, which is Julian 22 April.
		int a = y % 4, b = y % 7, c = y % 19, d = (19 * c + 15) % 30, e = (2 * a + 4 * b - d + 34) % 7;
		int julianMonth = (d + e + 114) / 31;
		int julianDay = ((d + e + 114) % 31) + 1;
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		cal.clear();
		cal.set(y, julianMonth - 1, julianDay);
		// Adding 13 days turns the Julian date into the Gregorian one, carrying over month ends,
		// so 22 April becomes 5 May.
		cal.add(Calendar.DAY_OF_MONTH, 13);
		return new int[] {cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH)};
	}

	/**
	 * Sunrise and sunset of the day, local ms from midnight; 0 = the sun does not rise (set).
	 */
	public static class SunRiseSetTime {
		long sunrise;
		long sunset;

		public long getSunrise() {
			return sunrise;
		}

		public long getSunset() {
			return sunset;
		}

		public long getStart() {
			return sunrise;
		}

		public long getEnd() {
			return sunset;
		}
	}
}
