/*
 * Turns accelerometer samples into two outputs: shake events on shakeSignal, and a smoothed device
 * tilt that it publishes through tiltSignal and getTilt. setActive decides whether the sensor
 * listener is registered at all. setEnabled picks the sampling rate, decides whether tilt is
 * computed, and zeroes the tilt when turned off. Each sample first passes shake detection; when
 * enabled it is then remapped for display rotation, scaled, low-pass filtered, turned into angles,
 * clamped and handed to setTilt, which dispatches only on changes larger than the tolerances.
 */
package yo.host.location;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import rs.lib.RsSystemContext;
import rs.lib.display.PointD;
import rs.lib.event.Signal;

public class OrientationTracker {
	private SensorManager sensorManager;
	private Sensor sensor;
	private long lastSampleTime;
	private int shakeCount;
	private long lastMotionTime;
	private long lastShakeTime;
	private SensorEventListener sensorListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			float[] values = event.values;
			detectShake(values);

			if (!enabled)
				return;
			float rawX = values[0];
			// By default horizontal tilt comes from values[0]; at 90 and 270 degrees of rotation
			// values[1] is used instead, with opposite signs.
			float rawY = values[2];

			int rotation = display.getRotation();
			
			switch (rotation) {
				case Surface.ROTATION_0: {
					// no change
					break;
				}
				case Surface.ROTATION_90: {
					rawX = -values[1];
					rawY = values[2];
					break;
				}
				case Surface.ROTATION_180: {
					// no change
					break;
				}
				case Surface.ROTATION_270: {
					rawX = values[1];
					rawY = values[2];
					break;
				}
			}

			// Accelerometer readings are in m/s²; dividing by 9.8 brings them to roughly one g,
			// the domain asin needs.
			rawX = rawX / 9.8f;
			rawY = rawY / 9.8f;			
			// Exponential smoothing, 5% new sample and 95% previous; the first sample after
			// activation (NaN state) is taken as is.
			if (!Float.isNaN(filteredX)) {
				float mix = 0.95f;
				rawX = rawX * 0.05f + filteredX * mix;
				rawY = rawY * 0.05f + filteredY * mix;
			}
			filteredX = rawX;
			filteredY = rawY;
			
			float x,y;

			x = (float)Math.asin(-rawX);			
			// asin gives NaN when |rawX| exceeds 1, so the result is pinned to ±π/2 with the sign
			// inverted, matching asin(-rawX).
			if (Float .isNaN(x)) {
				x = (rawX < 0) ? (float)Math.PI/2: -(float)Math.PI/2;
			}

			// vertical position holds values near 0 when phone is vertical, 1 when it is flat
			y = (float)Math.asin(rawY);
			if (Float.isNaN(y)) {
				y = (float)Math.PI/2;
			}
			
			// Angles inside ±π/4 are doubled and others saturate; after clamping to ±xLimit and
			// dividing, x lies in [-1, 1], so xAngle lies in [-π/2, π/2]. E.g. rawX = -0.2:
			// asin(0.2) = 0.201, doubled to 0.403, /0.8727 gives 0.462, xAngle ≈ 0.725.
			if (Math.abs(x) < Math.PI/4) {
				x *= 2;
			} else {
				x = (x > 0) ? (float)Math.PI/2: -(float)Math.PI/2;
			}
			
			float xLimit = 0.87266463f; // tilt limit
			if (x > xLimit) 
				x = xLimit;
			else if (x < -xLimit) 
				x = -xLimit;
			
			x /= xLimit;
			float xAngle = (float)(x * Math.PI / 2);
			
			float vertical = 0.34906584f;
			float yRange = 1.0471976f; // tilt range above the vertical threshold
			// Values below vertical are raised to it, so y starts at 0 there and yAngle = -π/4.
			// E.g. flat, y = π/2 = 1.5708: (1.5708 - 0.3491) / 1.0472 = 1.167, yAngle = 0.667·π/2
			// ≈ 1.047.
			if (y < vertical) 
				y = vertical;
			y = (y - vertical)/yRange;
			float yAngle = (float)((y - 0.5)* Math.PI / 2);
			
			setTilt(xAngle, yAngle);
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
		
		private void detectShake(float[] v) {
			final int shakeRequiredCount = 2;
			final long maxMotionPauseMs = 500;
			final long minSampleWindowMs = 100;
			final long motionTolerance = 350;

			long now = System.currentTimeMillis();
			// The count is reset once no strong motion has been seen for over 500 ms, so two
			// counts must come close together.
			if (now - lastMotionTime > maxMotionPauseMs)
				shakeCount = 0;

			float deltaY;
			long timeDelta = now - lastSampleTime;
			// Samples closer than 100 ms are skipped, so the change is measured over the same
			// window as the time.
			if (timeDelta > minSampleWindowMs) {
				timeDelta = now - lastSampleTime;
				deltaY = Math.abs(v[1] + v[2] - lastAccel[1] - lastAccel[2]);
				float speed = deltaY / timeDelta * 10000;
				if (speed > motionTolerance) {
					shakeCount++;
					if (shakeCount >= shakeRequiredCount) {
						if (now - lastShakeTime > 1000) {
							lastShakeTime = now;
							shakeCount = 0;
							shakeSignal.dispatch(null);
						}
					}
					lastMotionTime = now;
				}

				// The baseline moves only on accepted samples, so every measured interval exceeds
				// 100 ms.
				lastSampleTime = now;
				lastAccel[0] = v[0];
				lastAccel[1] = v[1];
				lastAccel[2] = v[2];
			}
		}

	};

	private float xTolerance = 0.01f;

	private float yTolerance = 0.05f;

	public Signal shakeSignal = new Signal();

	public Signal tiltSignal = new Signal();

	private boolean active = false;

	private boolean registered = false;

	private float[] lastAccel = new float[3];

	private boolean enabled = false;

	private Display display;

	private PointD tilt = new PointD();

	/**
	 * NaN means no filtered sample yet; setActive(true) restores this.
	 */
	private float filteredX = Float.NaN;
	private float filteredY = Float.NaN;

	public OrientationTracker() {
		display = ((WindowManager)RsSystemContext.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

	}

	public void setActive(boolean active) {
		if (this.active == active)
			return;
		this.active = active;
		if (active) {
			// Reactivation drops the old filter state, so tilt from before the pause does not
			// bleed into new samples.
			filteredX = Float.NaN;
			filteredY = Float.NaN;
		}
		updateSensorRegistration();
	}

	public void setEnabled(boolean enabled) {
		if (this.enabled == enabled)
			return;
		this.enabled = enabled;
		if (!this.enabled) {
			// Zeroing goes through the tolerance check, so no event is dispatched if the tilt is
			// already near zero.
			setTilt(0, 0);
		}
		updateSensorRegistration();
	}

	private void updateSensorRegistration() {
		if (sensorManager == null) {
			sensorManager = (SensorManager)RsSystemContext.getInstance().getContext().getSystemService(Context.SENSOR_SERVICE);
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}

		// Registration depends only on active; enabled only chooses the faster game rate over the
		// UI rate. Unregistering first lets a rate change take effect.
		boolean register = active;
		if (registered) {
			sensorManager.unregisterListener(sensorListener, sensor);
			registered = false;
		}

		if (!register)
			return;

		int mode = SensorManager.SENSOR_DELAY_GAME;
		if (!enabled)
			mode = SensorManager.SENSOR_DELAY_UI;

		sensorManager.registerListener(sensorListener, sensor, mode);
		registered = true;
	}

	private synchronized void setTilt(float x, float y) {
		// Skips only when both axes moved less than their tolerances, so either axis changing
		// enough dispatches. getTilt returns this same PointD, so a holder sees later updates.
		if (Math.abs(this.tilt.x - x) < xTolerance && Math.abs(this.tilt.y - y) < yTolerance)
			return;
		this.tilt.x = x;
		this.tilt.y = y;
		tiltSignal.dispatch(null);
	}

	public synchronized PointD getTilt() {
		return tilt;
	}
}
