package yo.lib.sound;

import rs.lib.sound.LoopSound;

/**
 * Dogs barking far away in the evening and at night.
 */
public class DogMultiSoundController {
	private final UniversalSoundContext myContext;
	private final LoopSound myLoop;

	public DogMultiSoundController(UniversalSoundContext context) {
		myContext = context;
		myLoop = context.createLoop("yolib/dogs_loop.ogg");
	}

	public void update() {
		UniversalSoundContext c = myContext;
		myContext.playLoop(myLoop, c.sunElevation < 0 && !c.isThunder, 0.15f);
	}
}
