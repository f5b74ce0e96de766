/*
 * Switches one cricket loop on each update, using the shared context's season, night, temperature
 * and rain fields.
 */
package yo.lib.sound;

import rs.lib.sound.LoopSound;

/**
 * Crickets on warm summer nights.
 */
public class CricketSoundController {
	private final UniversalSoundContext myContext;
	private final LoopSound myLoop;

	public CricketSoundController(UniversalSoundContext context) {
		myContext = context;
		myLoop = context.createLoop("yolib/crickets_loop.ogg");
	}

	public void update() {
		UniversalSoundContext c = myContext;
		// A NaN temperature, which is what a stage without weather gives, keeps the crickets off.
		boolean warm = !Float.isNaN(c.temperature) && c.temperature > 12;
		boolean on = "summer".equals(c.seasonId) && c.isNight && warm && !c.isRain;
		myContext.playLoop(myLoop, on, 0.3f);
	}
}
