/*
 * Turns accelerometer readings into shake events. setActive and setEnabled decide through update
 * whether the listener is registered. Each sensor event is reduced to one g-force value, and
 * onAcceleration keeps the timing state that pairs jolts into a shake.
 */
package yo.host.controller;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import rs.lib.event.Event;
import rs.lib.event.Signal;
import yo.host.HostApp;

/**
 * Watches the accelerometer while active and enabled, and dispatches onShake when the device is
 * shaken: two jolts over SHAKE_THRESHOLD_G within SHAKE_WINDOW_MS, at most one shake a second.
 */
public class ShakeDetector implements SensorEventListener {
	static final float SHAKE_THRESHOLD_G = 2.5f;
	static final long SHAKE_WINDOW_MS = 500;
	static final long SHAKE_PAUSE_MS = 1000;

	public Signal<Event> onShake = new Signal<>();

	private final SensorManager mySensorManager;
	private boolean myIsActive = false;
	private boolean myIsEnabled = true;
	private boolean myIsListening = false;
	private long myLastJoltMs = 0;
	private long myLastShakeMs = 0;

	public ShakeDetector() {
		mySensorManager = (SensorManager) HostApp.geti().getSystemService(Context.SENSOR_SERVICE);
	}

	public void setActive(boolean value) {
		myIsActive = value;
		update();
	}

	public void setEnabled(boolean value) {
		myIsEnabled = value;
		update();
	}

	/**
	 * Registers or unregisters only when the wanted state changes. On a device with no
	 * accelerometer, myIsListening stays false, so each later update looks for the sensor again.
	 */
	private void update() {
		boolean listen = myIsActive && myIsEnabled && mySensorManager != null;
		if (listen == myIsListening) {
			return;
		}
		if (listen) {
			Sensor sensor = mySensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			if (sensor == null) {
				return;
			}
			mySensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
		} else {
			mySensorManager.unregisterListener(this);
		}
		myIsListening = listen;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Dividing by standard gravity gives g units. A device at rest reads about 1 g, so only a
		// hard jolt reaches 2.5 g.
		float gx = event.values[0] / SensorManager.GRAVITY_EARTH;
		float gy = event.values[1] / SensorManager.GRAVITY_EARTH;
		float gz = event.values[2] / SensorManager.GRAVITY_EARTH;
		onAcceleration((float) Math.sqrt(gx * gx + gy * gy + gz * gz), System.currentTimeMillis());
	}

	void onAcceleration(float gForce, long nowMs) {
		if (gForce < SHAKE_THRESHOLD_G || nowMs - myLastShakeMs < SHAKE_PAUSE_MS) {
			return;
		}
		// A jolt more than SHAKE_WINDOW_MS after the last one, or the first jolt at a real clock
		// time, only starts a new pair. Jolts at 1000 and 1300 ms make a shake at 1300; jolts at
		// 1000 and 1600 ms just restart the pair at 1600.
		if (nowMs - myLastJoltMs > SHAKE_WINDOW_MS) {
			myLastJoltMs = nowMs;
			return;
		}
		// Clearing the jolt time makes the next shake need two fresh jolts. myLastShakeMs ignores
		// every jolt for SHAKE_PAUSE_MS.
		myLastJoltMs = 0;
		myLastShakeMs = nowMs;
		onShake.dispatch(new Event("shake"));
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
