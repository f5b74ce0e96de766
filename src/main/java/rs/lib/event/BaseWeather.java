package rs.lib.event;

/**
 * Common base of the weather parts that announce their changes with events.
 */
public abstract class BaseWeather {

	public BaseWeather() {
	}
}
