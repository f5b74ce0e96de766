/*
 * Drives a bulb sprite's blue tint from a ticker. While enabled, a listener on the ticker's tick
 * signal recomputes the tint strength from the wall clock, and setEnabled adds or removes that
 * listener and shows or hides the sprite to match.
 */
package yo.app.b.widgets;

import rs.lib.color.ColorTransforms;
import rs.lib.display.Image;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.spritetree.TextureAtlas;
import rs.lib.time.Ticker;

import yo.lib.gl.GlThread;

public class IdeaBulb {
	private boolean enabled = true;
	private int state = STATE_PULSE;
	public Image bulbSprite;
	private Ticker ticker;
	private EventListener tickListener = new EventListener() {
		@Override
		public void onEvent(Object o) {
			onTick((Event)o);
		}
		
		public void onTick(Event event) {
			long nowMillis = ticker.currentTime;
			if (state == STATE_GLOW) {
				double progress = (float)(System.currentTimeMillis() % 2000) / 2000f;
				// Progress runs 0 to 1 over each 2000 ms, so strength swings between 0.55 and 0.2;
				// for example, at 0 ms it is 0.55, at 1000 ms it is 0.2 and at 1500 ms it is
				// 0.375.
				float a = (float)(0.2f + (0.7f * Math.abs(progress - 0.5f)));
				ColorTransforms.tint(bulbSprite.requestColorTransform(), 0x1577c3, a);
				bulbSprite.applyColorTransform();
			}
		}
	};
	private static int STATE_PULSE = 1;
	private static int STATE_GLOW = 2;
	
	public IdeaBulb(Ticker ticker) {
		this.ticker = ticker;
		TextureAtlas atlas = GlThread.getInstance().atlas;
		this.bulbSprite = new Image(atlas.getTexture("idea-bulb"));
		this.bulbSprite.setColorLight(0x1577c3);
		state = STATE_GLOW;
	}
	
	public void setEnabled(boolean value) {
		// Returns early only when the flag and the listener registration both already match, so a
		// call also re-syncs a registration that drifted.
		if (enabled == value && ticker.onTick.has(tickListener) == value) return;
		enabled = value;
		if (value) {
			startTicking();
		}
		else {
			stopTicking();
		}
		
		this.bulbSprite.setVisible(value);
		// Applies the tint at once instead of waiting for the next tick.
		this.tickListener.onEvent(null);
	}
	
	private void startTicking() {
		this.ticker.onTick.add(tickListener);
	}
	
	private void stopTicking() {
		this.ticker.onTick.remove(tickListener);
	}
}
