package yo.lib.model.location.moment;

import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.time.Moment;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.model.MomentWeather;

/**
 * A location at a moment: the moment (live or chosen on the time bar), the day it falls on and the
 * weather shown for it. Changes are collected in a MomentModelDelta and published by apply() on
 * onChange.
 */
public class MomentModel {
	public Location location;
	public Moment moment;
	public MomentDay day;
	public MomentWeather weather;
	public MomentWeatherController weatherController;
	public Signal<Event> onChange = new Signal<>();

	private final String myName;
	private MomentModelDelta myDelta;
	private boolean myIsEnabled;

	private final EventListener<Event> onLocationChange = e -> {
		readLocation();
		// runs before the listeners that apply this model, so they apply the changed location's weather
		weatherController.invalidate();
		MomentModelDelta delta = requestDelta();
		delta.all = true;
		delta.astro = true;
		if (e instanceof DataEvent && ((DataEvent) e).data instanceof LocationDelta) {
			delta.location = (LocationDelta) ((DataEvent) e).data;
		}
	};

	private final EventListener<Event> onMomentChange = e -> {
		day.invalidate();
		MomentModelDelta delta = requestDelta();
		delta.moment = true;
		delta.astro = true;
	};

	public MomentModel(Location location, String name) {
		this.location = location;
		myName = name;
		moment = new Moment();
		weather = new MomentWeather();
		day = new MomentDay(this);
		weatherController = new MomentWeatherController(this, weather);
		readLocation();
		location.onChange.add(onLocationChange);
		moment.onChange.add(onMomentChange);
	}

	public void dispose() {
		setEnabled(false);
		location.onChange.remove(onLocationChange);
		moment.onChange.remove(onMomentChange);
		weatherController.dispose();
		weather.dispose();
	}

	public String getName() {
		return myName;
	}

	/**
	 * Enabled, the weather follows the location's weather and the moment.
	 */
	public void setEnabled(boolean value) {
		if (myIsEnabled == value) return;
		myIsEnabled = value;
		weatherController.setEnabled(value);
	}

	public MomentModelDelta requestDelta() {
		if (myDelta == null) {
			myDelta = new MomentModelDelta();
		}
		return myDelta;
	}

	public void invalidateAll() {
		requestDelta().all = true;
		day.invalidate();
		weatherController.invalidate();
	}

	/**
	 * Brings the day and the weather up to date, then publishes what changed.
	 */
	public void apply() {
		moment.apply();
		if (day.apply()) {
			requestDelta().day = true;
		}
		weatherController.apply();
		if (myDelta == null) return;
		MomentModelDelta delta = myDelta;
		myDelta = null;
		onChange.dispatch(new DataEvent(Event.Companion.getChange(), delta));
	}

	public boolean isNight() {
		return location.isNightAtGmt(moment.getGmt());
	}

	/**
	 * The moment takes the time zone of the location.
	 */
	private void readLocation() {
		LocationInfo info = location.getInfo();
		if (info != null) {
			float tz = info.getTimeZone();
			if (!Float.isNaN(tz)) moment.setTimeZone(tz);
		}
		day.invalidate();
	}

	@Override
	public String toString() {
		return "MomentModel " + myName + ", location=" + location.getId();
	}
}
