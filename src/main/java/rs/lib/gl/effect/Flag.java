package rs.lib.gl.effect;

import android.os.SystemClock;

import rs.lib.display.BaseTexture;
import rs.lib.display.Image;
import rs.lib.display.TextureRegion;

/**
 * A flag image that waves in the wind: the free edge swings with an amplitude and speed that grow
 * with the wind speed (m/s).
 */
public class Flag extends Image {
	private float myWidth;
	private float myHeight;
	private float myWindSpeed = 0;

	public Flag(BaseTexture texture) {
		super(new TextureRegion(texture, null), true);
	}

	public void setSize(int width, int height) {
		myWidth = width;
		myHeight = height;
		super.setSize(width, height);
	}

	public void setWindSpeed(float value) {
		myWindSpeed = value;
		wave(SystemClock.uptimeMillis());
	}

	public float getWindSpeed() {
		return myWindSpeed;
	}

	/**
	 * Places the free corners for the given time.
	 */
	public void wave(long timeMs) {
		float strength = Math.min(1, Math.abs(myWindSpeed) / 10f);
		float phase = (float) (timeMs / 1000.0 * (1 + 3 * strength) * Math.PI);
		float dy = (float) Math.sin(phase) * myHeight * 0.1f * strength;
		float droop = myHeight * 0.3f * (1 - strength);
		setVertexPosition(0, 0, 0);
		setVertexPosition(1, myWidth * (0.8f + 0.2f * strength), dy + droop);
		setVertexPosition(2, myWidth * (0.8f + 0.2f * strength), myHeight + dy + droop * 0.5f);
		setVertexPosition(3, 0, myHeight);
	}
}
