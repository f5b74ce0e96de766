/*
 * Drives the wind loop from a DynamicWindModel. It updates on every wind change event and also
 * when the owner calls update. dispose detaches the listener, after which update does nothing.
 */
package yo.lib.sound;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.sound.LoopSound;

import yo.lib.gl.stage.util.DynamicWindModel;

/**
 * Wind noise, louder as the wind blows harder; silent below 2 m/s.
 */
public class WindSoundController {
	private final UniversalSoundContext myContext;
	private DynamicWindModel myWindModel;
	private final LoopSound myLoop;

	private EventListener<Event> onWindChange = event -> update();

	public WindSoundController(UniversalSoundContext context, DynamicWindModel windModel) {
		myContext = context;
		myWindModel = windModel;
		myLoop = context.createLoop("yolib/wind_loop.ogg");
		windModel.onChange.add(onWindChange);
	}

	public void dispose() {
		if (myWindModel == null) return;
		myWindModel.onChange.remove(onWindChange);
		myWindModel = null;
	}

	public void update() {
		if (myWindModel == null) return;
		float speed = Math.abs(myWindModel.getSpeed());
		myContext.playLoop(myLoop, speed >= 2, findVolume(speed));
	}

	public static float findVolume(float speed) {
		if (Float.isNaN(speed) || speed < 2) return 0;
		// Linear from 0.1 at speed 2 to 0.9 at speed 15; for example, 8.5 gives 6.5 / 13 * 0.8 +
		// 0.1 = 0.5. The cap of 1 is reached at 16.625.
		return Math.min(1, (speed - 2) / 13f * 0.8f + 0.1f);
	}
}
