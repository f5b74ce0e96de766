package yo.lib.gl.landscape.line;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

/**
 * The cinema marquee: it shows the title of the current film and its bulbs glow at night.
 */
public class MarqueeController {
	private final CinemaHouse myHouse;
	private DisplayObjectContainer myContainer;
	private PosterInfo myPoster;

	public MarqueeController(CinemaHouse house) {
		myHouse = house;
	}

	public void attach(DisplayObjectContainer container, PosterInfo poster) {
		myContainer = container;
		myPoster = poster;
		if (container == null) return;
		DisplayObject title = container.getChildByName("title");
		if (title != null) title.name = poster.title;
	}

	public PosterInfo getPoster() {
		return myPoster;
	}

	public void updateLight(float[] dayColorTransform, float[] nightColorTransform, boolean isNight) {
		if (myContainer == null) return;
		myContainer.setColorTransform(isNight ? nightColorTransform : dayColorTransform);
	}
}
