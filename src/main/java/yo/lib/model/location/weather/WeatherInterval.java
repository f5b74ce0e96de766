/*
 * Holds a time span with its MomentWeather and an optional link to the next interval, and prints
 * itself for debugging.
 */
package yo.lib.model.location.weather;

import rs.lib.time.TimeUtils;
import rs.lib.util.StringUtils;

import yo.lib.model.weather.model.MomentWeather;

public class WeatherInterval {
	private long myStart;
	private long myEnd;
	private MomentWeather myWeather;
	private WeatherInterval myNext;
	

	public WeatherInterval() {
		myWeather = new MomentWeather();
	}
	
	/**
	 * Copies times and the next link but shares the same MomentWeather object, so changes through
	 * either interval show in both.
	 */
	public WeatherInterval(WeatherInterval other) {
		myStart = other.myStart;
		myEnd = other.myEnd;
		myNext = other.myNext;
		myWeather = other.getWeather();
	}
	
	public MomentWeather getWeather() {
		return myWeather;
	}
	
	public void dispose() {
		
	}
	
	/**
	 * Only one level of the chain is printed: the next interval's shallow text, indented.
	 */
	@Override
	public String toString() {
		String s = toStringShallow();
		if (myNext != null) {
			String nextString = new StringBuilder(s).append("\nnext...\n").append(StringUtils.indent(myNext.toStringShallow())).toString();
			return nextString;
		}
		return s;
	}
	
	public String toStringShallow() {
		String s = "start=" + TimeUtils.formatTime(myStart) +
					"\nend=" + TimeUtils.formatTime(myEnd) +
					"\nweather...\n" + StringUtils.indent(getWeather().toString());
		return s;
	}

	public long getStart() {
		return myStart;
	}

	public void setStart(long start) {
		myStart = start;
	}

	public long getEnd() {
		return myEnd;
	}

	public void setEnd(long end) {
		myEnd = end;
	}

	public WeatherInterval getNext() {
		return myNext;
	}

	public void setNext(WeatherInterval next) {
		myNext = next;
	}
}
