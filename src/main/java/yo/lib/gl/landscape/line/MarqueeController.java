package yo.lib.gl.landscape.line;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.text.FontStyle;
import rs.lib.display.text.TextField;
import rs.lib.gl.util.ClipRectUtils;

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
		if (title == null) return;
		// The film's name is written over the title's place on the marquee.
		TextField text = (TextField) container.getChildByName("titleText");
		if (text == null) {
			text = new TextField(new FontStyle("marquee", ClipRectUtils.getHeight(title)));
			text.name = "titleText";
			text.setX(title.getX());
			text.setY(title.getY());
			container.addChild(text);
		}
		text.setText(poster.title);
	}

	public PosterInfo getPoster() {
		return myPoster;
	}

	public void updateLight(float[] dayColorTransform, float[] nightColorTransform, boolean isNight) {
		if (myContainer == null) return;
		myContainer.setColorTransform(isNight ? nightColorTransform : dayColorTransform);
	}
}
