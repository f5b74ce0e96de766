/*
 * Shows one frame of a texture array as the weather icon. selectWeather turns a weather into a
 * frame index through its WeatherIconPicker, and selectIndex makes the single child Image on the
 * first index that fits the array, then only swaps its texture or hides it.
 */
package yo.lib.gl.ui.weather;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Image;
import rs.lib.display.TextureRegion;

import yo.lib.model.weather.model.MomentWeather;

/**
 * Weather icon on the stage: one frame of an icon set, chosen by WeatherIconPicker.
 */
public class WeatherIcon extends DisplayObjectContainer {
	/**
	 * The picker returns this when nothing can be drawn; selectIndex hides the image for it only
	 * while the frame array holds at most 17 frames.
	 */
	public static final int UNSUPPORTED = 17;

	private final TextureRegion[] myFrames;
	private final WeatherIconPicker myPicker = new WeatherIconPicker();
	private Image myImage;
	/**
	 * -1 marks that no index was chosen yet, so a first selectIndex(-1) returns at once and no
	 * Image is made.
	 */
	private int myIndex = -1;

	public WeatherIcon(TextureRegion[] frames) {
		myFrames = frames;
		name = "weatherIcon";
	}

	public void selectWeather(MomentWeather weather, boolean isNight) {
		selectIndex(myPicker.pickForDayTime(weather, isNight));
	}

	public void selectIndex(int index) {
		// A repeated index returns before any texture work, and an out-of-range index keeps its
		// Image hidden.
		if (myIndex == index) return;
		myIndex = index;
		if (index < 0 || index >= myFrames.length) {
			if (myImage != null) myImage.setVisible(false);
			return;
		}
		if (myImage == null) {
			myImage = new Image(myFrames[index]);
			addChild(myImage);
		}
		else {
			myImage.setTexture(myFrames[index]);
		}
		myImage.setVisible(true);
	}

	public int getIndex() {
		return myIndex;
	}

	public float getWidth() {
		return myImage == null ? 0 : myImage.getWidth();
	}

	public float getHeight() {
		return myImage == null ? 0 : myImage.getHeight();
	}
}
