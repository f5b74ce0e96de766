/*
 * Picks a movie poster that changes once a week from a fixed list, shows its title in a marquee
 * and places the poster symbol into the poster frame; both then follow day and night lighting.
 */
package yo.lib.gl.landscape.line;

import rs.lib.Logger;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.time.TimeUtils;
import yo.lib.gl.town.house.SimpleHousePart;

public class CinemaHouse extends SimpleHousePart {

	private DisplayObject posterDob;
	private MarqueeController marquee = new MarqueeController(this);

	private static final PosterInfo[] posters = {
		new PosterInfo("American Sniper", "PosterAmericanSniper"),
		new PosterInfo("Avatar", "PosterAvatar"),
		new PosterInfo("Star Wars", "PosterStarWars"),
		new PosterInfo("85 Minutes", "Poster85Minutes"),
		new PosterInfo("Anchorman", "PosterAnchorman"),
		new PosterInfo("Pulp Fiction", "PosterPulpFiction"),
		new PosterInfo("Legend", "PosterLegend"),
		new PosterInfo("Casablanca", "PosterCasablanca"),
		new PosterInfo("Pulp Fiction", "PosterPulpFiction2"),
		new PosterInfo("Terminator", "PosterTerminator"),
		new PosterInfo("Some Like It Hot", "PosterSomeLikeItHot"),
		new PosterInfo("Rocky", "PosterRocky"),
		new PosterInfo("Forrest Gump", "PosterForrestGump"),
		new PosterInfo("Jaws", "PosterJaws")
	};
	
	private static int fallbackIndex = 7;

	public CinemaHouse(String name, float distance) {
		super(name, distance);
	}

	@Override
	protected void doAttach() {
        int period = 7;
		// Counts whole weeks in the TimeUtils.toDays day count and takes them modulo the 14
		// posters. For a day count of 19000, weeks is 2714 and 2714 % 14 = 12, which gives Forrest
		// Gump.
		long weeks = TimeUtils.toDays(stageModel.getDay().getDate()) / period;
		int index = (int)(weeks % posters.length);
		// Debug and test runs always use fallbackIndex, 7, which is Casablanca, instead of the
		// weekly choice.
		if (Logger.isDebug || Logger.isTest) {
			index = fallbackIndex;
		}
		PosterInfo pi = posters[index];
		DisplayObjectContainer container = (DisplayObjectContainer)getContentContainer().getChildByName("marquee");
		marquee.attach(container, pi);

		container = (DisplayObjectContainer)getContentContainer().getChildByName("posterFrame_container");
		posterDob = buildDobForKey(pi.symbol);
        // If the symbol cannot be built, the error is logged and the method returns without adding
        // a poster or calling super.doAttach().
        if (posterDob == null) {
        	Logger.logSevere("myPoster is null, symbol=" + pi.symbol);
        	return;
        }
        container.addChild(posterDob);
		super.doAttach();
	}
	
	@Override
	protected void doUpdateLight(float[] dayColorTransform, float[] nightColorTransform, boolean isNightTransform) {
		marquee.updateLight(dayColorTransform, nightColorTransform, isNightTransform);
		posterDob.setColorTransform(isNightTransform ? nightColorTransform : dayColorTransform);
	}
}
