/*
 * Holds the location id and moment currently shown, and dispatches a LocationChangeEvent on
 * modelSignal after each change. setLocation sets both, then runs a one-minute timer while the
 * moment is not live and a two-minute timer while the id is not home. A minute tick resets the
 * moment, and a home tick switches back to the home location with its time zone; both clear the
 * key/value store and publish again.
 */
package yo.host.location;

import android.util.SparseIntArray;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.time.Moment;
import rs.lib.util.Timer;
import rs.lib.util.Utils;

import yo.host.HostApp;
import yo.host.LocationChangeEvent;
import yo.host.model.HostModel;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

public class LocationMomentModel {

	public Signal modelSignal = new Signal();

	private String locationId = null;

	private Moment moment = new Moment();

	private Timer minuteTimer;

	private Timer homeTimer;
	/**
	 * Per-key integers that are valid only for the current moment: every timer-driven reset clears
	 * them, and getValue returns 0 for a missing key.
	 */
	private SparseIntArray valuesByKey = new SparseIntArray();

	public LocationMomentModel() {
		locationId = Location.ID_HOME;
		// 60000 ms, so a non-live moment is reset and republished each minute.
		minuteTimer = new Timer(60000, 1);
		minuteTimer.tickEvent.add(momentListener);

		homeTimer = new Timer(120000, 1);
		homeTimer.tickEvent.add(homeListener);
	}

	private EventListener momentListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			onMinuteTick((Event)event);
		}

		public void onMinuteTick(Event e) {
			valuesByKey.clear();
			moment.reset();
			publishModel();
		}
	};
	private EventListener homeListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			onHomeTick((Event)event);
		}

		public void onHomeTick(Event e) {
			// Already at home means nothing to revert.
			if (Utils.equal(locationId, Location.ID_HOME))
				return;
			locationId = Location.ID_HOME;
			HostModel model = HostApp.getInstance().getModel();
			LocationManager locationManager = model.getLocationManager();
			// Home is an abstract id and must be resolved before its info is looked up; the time
			// zone comes from that info, so missing info for home would throw here.
			String resolvedId = locationManager.resolveId(locationId);
			LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
			valuesByKey.clear();
			moment.setTimeZone(info.getTimeZone());
			moment.reset();
			publishModel();
		}
	};

	public void setLocation(String id, Moment moment) {
		this.locationId = id;
		this.moment.assign(moment);
		// Listeners are notified before the timers are adjusted.
		publishModel();

		if (!moment.isLive()) {
			// cancel then start restarts the countdown, so each call with a non-live moment gets a
			// full minute; a live moment stops the timer instead.
			minuteTimer.cancel();
			minuteTimer.start();
		} else {
			if (minuteTimer.isRunning()) {
				minuteTimer.stop();
			}
		}

		if (!Utils.equal(id, Location.ID_HOME)) {
			// Choosing any non-home id restarts a 120000 ms countdown back to home; choosing home
			// stops it.
			homeTimer.cancel();
			homeTimer.start();
		} else {
			if (homeTimer.isRunning()) {
				homeTimer.stop();
			}
		}
	}

	private void publishModel() {
		LocationChangeEvent event = new LocationChangeEvent(locationId, moment);
		modelSignal.dispatch(event);
	}

	public String getLocationId() {
		return locationId;
	}

	public Moment getMoment() {
		return moment;
	}

	public int getValue(int key) {
		return valuesByKey.get(key, 0);
	}
	
	public void setValue(int key, int value) {
		valuesByKey.put(key, value);
	}

}
