package yo.lib.gl.scene.winter;

import rs.lib.sound.LoopSound;

import yo.lib.sound.UniversalSoundContext;

/**
 * Sound of the ground: rain pattering on it, or the hush of falling snow.
 */
public class GroundSoundController {
	private final UniversalSoundContext myContext;
	private final LoopSound myRainLoop;
	private final LoopSound mySnowLoop;

	public GroundSoundController(UniversalSoundContext context) {
		myContext = context;
		myRainLoop = context.createLoop("yolib/rain_loop.ogg");
		mySnowLoop = context.createLoop("yolib/snow_loop.ogg");
	}

	public void update() {
		myContext.playLoop(myRainLoop, myContext.isRain, 0.5f);
		myContext.playLoop(mySnowLoop, myContext.isSnowFalling, 0.2f);
	}
}
