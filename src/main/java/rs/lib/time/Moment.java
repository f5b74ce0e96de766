package rs.lib.time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import rs.lib.event.Event;
import rs.lib.event.Signal;

/**
 * A point of time at a place: either live (it follows the current time) or a chosen local time.
 * Times are in ms; local times are GMT shifted by the time zone (hours). Setters only mark the
 * moment changed; apply() dispatches onChange once for all changes made since the last apply().
 */
public class Moment {
	private static final long DAY_MS = 24 * 3600 * 1000L;

	public Signal<Event> onChange = new Signal<Event>();

	private float myTimeZone = 0;
	private boolean myIsLive = true;
	private long myLocalTime = 0;
	private boolean myIsInvalid = false;

	public Moment() {
	}

	/**
	 * GMT time formatted for logs; 0 means not set.
	 */
	public static String format(long gmt) {
		if (gmt == 0) {
			return "0";
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(new Date(gmt));
	}

	public void assign(Moment m) {
		myTimeZone = m.myTimeZone;
		myIsLive = m.myIsLive;
		myLocalTime = m.myLocalTime;
		invalidate();
	}

	public void invalidate() {
		myIsInvalid = true;
	}

	public void apply() {
		if (!myIsInvalid) return;
		myIsInvalid = false;
		onChange.dispatch(new Event(Event.CHANGE));
	}

	public float getTimeZone() {
		return myTimeZone;
	}

	public void setTimeZone(float value) {
		if (myTimeZone == value) return;
		// a chosen moment keeps its instant
		if (!myIsLive) myLocalTime += Math.round((value - myTimeZone) * 3600000d);
		myTimeZone = value;
		invalidate();
	}

	public boolean isLive() {
		return myIsLive;
	}

	/**
	 * Back to live, the time zone stays.
	 */
	public void reset() {
		if (myIsLive) return;
		myIsLive = true;
		invalidate();
	}

	public void setToNow() {
		reset();
	}

	public void setLocalTime(long value) {
		if (!myIsLive && myLocalTime == value) return;
		myIsLive = false;
		myLocalTime = value;
		invalidate();
	}

	/**
	 * Sets the local time to the given hour (fractions are minutes and seconds) of the moment's day.
	 */
	public void setLocalRealHour(float hour) {
		setLocalTime(getLocalDayStart() + Math.round(hour * 3600000d));
	}

	/**
	 * True when a time is chosen, that is the moment is not live.
	 */
	public boolean isSet() {
		return !myIsLive;
	}

	/**
	 * True while live: the moment passes with the clock (the live button hides then).
	 */
	public boolean isPast() {
		return myIsLive;
	}

	/**
	 * Moves to the given local day keeping the time of day; today's date makes the moment live.
	 */
	public void setLocalDay(long day) {
		long dayStart = dayStart(day);
		if (dayStart == dayStart(getLocalNow())) {
			reset();
			return;
		}
		long timeOfDay = getLocalTime() - getLocalDayStart();
		setLocalTime(dayStart + timeOfDay);
	}

	public long getLocalTime() {
		if (myIsLive) {
			return getLocalNow();
		}
		return myLocalTime;
	}

	public long getTimeMillis() {
		return getLocalTime();
	}

	public long getGmt() {
		return getLocalTime() - zoneOffset();
	}

	public long getLocalDayStart() {
		return dayStart(getLocalTime());
	}

	public boolean isToday() {
		return getLocalDayStart() == dayStart(getLocalNow());
	}

	/**
	 * GMT of the start of the current local day, where the span from now to this moment begins.
	 */
	public long getStartGmt() {
		return dayStart(getLocalNow()) - zoneOffset();
	}

	/**
	 * GMT of the start of this moment's local day.
	 */
	public long getEndGmt() {
		return getLocalDayStart() - zoneOffset();
	}

	private long getLocalNow() {
		return System.currentTimeMillis() + zoneOffset();
	}

	private long zoneOffset() {
		return Math.round(myTimeZone * 3600000d);
	}

	private static long dayStart(long localTime) {
		return Math.floorDiv(localTime, DAY_MS) * DAY_MS;
	}

	@Override
	public String toString() {
		return myIsLive ? "live, timeZone=" + myTimeZone : "local=" + format(myLocalTime) + ", timeZone=" + myTimeZone;
	}
}
