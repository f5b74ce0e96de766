/*
 * Animates a flag on each ticker tick, from the pole bottom up to its resting y, and removes its
 * own listener once it gets there. start() must be called after the owner has a flag.
 */
package yo.lib.gl.landscape.line;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.effect.Flag;

public class FlagRaiser {

	private final CountryFlagPart owner;
	private static float raiseSpeed = 50; // per second
	private boolean running;
	private EventListener<Event> tickListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event event) {
			tick(event);
		}
		public void tick(Event e) {
			float dt = owner.getStageModel().ticker.deltaMs;

			Flag flag = owner.getFlag();

			// deltaMs is in milliseconds, so dy is 50 scaled vector units per second. At scale 1
			// and 16 ms, dy is 0.8, and climbing from 1030 to 860 takes 3.4 seconds.
			float dy = dt / 1000 * raiseSpeed * owner.getVectorScale();
			currentY -= dy;
			boolean stop = false;
			if (currentY < owner.getScaledFlagY()) {
				currentY = owner.getScaledFlagY();
				stop = true;
			}
			flag.setY(currentY);

			if (stop) {
				stopTicker();
			}
		}

	};
	private float currentY = 0;

	public FlagRaiser(CountryFlagPart owner) {
		this.owner = owner;
	}

	public void stop() {
		if (running) {
			stopTicker();
		}
	}

	public void start() {
		running = true;
		owner.getStageModel().ticker.onTick.add(tickListener);
		currentY = owner.getScaledPoleBottom();
		Flag flag = owner.getFlag();
		flag.setY(owner.getScaledPoleBottom());
	}

	private void stopTicker() {
		running = false;
		owner.getStageModel().ticker.onTick.remove(tickListener);
	}

}
