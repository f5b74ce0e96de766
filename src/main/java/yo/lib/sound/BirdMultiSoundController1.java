/*
 * Turns one bird loop on or off from the shared context each time update runs.
 */
package yo.lib.sound;

import rs.lib.sound.LoopSound;

/**
 * Birds singing in daylight of the warm seasons, quiet under rain.
 */
public class BirdMultiSoundController1 {
	private final UniversalSoundContext myContext;
	private final LoopSound myLoop;

	public BirdMultiSoundController1(UniversalSoundContext context) {
		myContext = context;
		myLoop = context.createLoop("yolib/birds_loop.ogg");
	}

	public void update() {
		UniversalSoundContext c = myContext;
		boolean warm = !"winter".equals(c.seasonId);
		boolean on = warm && c.sunElevation > -2 && !c.isRain && !c.isThunder;
		// Volume is 0.5 while sunElevation is under 10 and 0.3 otherwise.
		myContext.playLoop(myLoop, on, c.sunElevation < 10 ? 0.5f : 0.3f);
	}
}
