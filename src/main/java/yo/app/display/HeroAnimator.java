/*
 * Animates one text label over its parent. start sets color, alpha and a pivot chosen by
 * alignment, and then a 16 ms timer drives each frame. Each tick derives progress from elapsed
 * time over the duration. The label fades in over the first fifth, holds, and then fades out from
 * 40% onward, while its scale grows linearly. fadeOutEvent fires once when the fading begins, and
 * finish removes the label and fires finishedEvent. Position comes from the public x and y, which
 * are read on every frame.
 */
package yo.app.display;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.text.DisplayGroup;
import rs.lib.display.text.TextLabel;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.gl.core.GlStage;
import rs.lib.util.Timer;

/**
 * Creates moving/scaling text
 */
public class HeroAnimator  {
	public static int ALIGN_CENTER = 0;
	public static int ALIGN_TOP = 1;
	public static int ALIGN_BOTTOM = 2;

	public int color = 0xffffff;
	public float alpha = 1;
	private float heroWidth;
	private float heroHeight;
	public float x = 200;
	public float y = 200;
	private long durationMs = 1000;
	private float startScale = 1;
	private float endScale = 2;
	private int alignment = ALIGN_CENTER;
	private Timer timer;
	private DisplayObjectContainer parent;
	private TextLabel hero;
	private long lastFrameTime;
	private long startTime;
	private float progress;
	private EventListener frameListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			onFrame((Event)event);
		}
		
		public void onFrame(Event e) {
			hero.setVisible(true);
			long t = System.currentTimeMillis();
			long dt = t - lastFrameTime;
			lastFrameTime = t;
			
			// E.g. 500 ms into the default 1000 ms gives progress 0.5; past 1 it is clamped and
			// finish runs.
			progress = (float)(t - startTime)/durationMs;
			if (progress > 1) {
				progress = 1;
				finish();	
			}
			
			float z = 1;
			
			// Opacity factor rises from 0 at progress 0 to 1 at 0.2, stays 1 until 0.4, then falls
			// to 0 at 1.0; e.g. progress 0.7 gives 1 - 0.3/0.6 = 0.5.
			if (progress < 0.2f) z -= (0.2f - progress)/0.2f;
			else if (progress > 0.4f) {
				if (!fadeOutStarted) {
					fadeOutStarted = true;
					fadeOutEvent.dispatch(null);
				}
				z -= (progress - 0.4f)/0.6f;
			}
			z = Math.max(0, Math.min(1, z));
			
			hero.setAlpha(HeroAnimator.this.alpha * z);
			
			float x = HeroAnimator.this.x;
			float y = HeroAnimator.this.y;
			
			// Scale moves between the two scales and is shrunk to 35%; with the defaults 1 and 2
			// at progress 0.5 it is 1.5 x 0.35 = 0.525.
			float scale = startScale + (endScale - startScale) * progress;
			scale *= 0.35f;
			
			hero.setX(x);
			hero.setY(y);
			hero.setScaleX(scale);
			hero.setScaleY(scale);
			
			
		}
	};
	private boolean fadeOutStarted;
	public Signal finishedEvent = new Signal();
	public Signal fadeOutEvent = new Signal();
	
	public HeroAnimator(GlStage stage, DisplayObjectContainer parent) {
		this.parent = parent;
		// Ticks every 16 ms once start adds the frame listener.
		this.timer = new Timer(16L);
			
		DisplayGroup guiContainer = stage.getContainer();
		hero = new TextLabel(guiContainer);
		hero.setInteractive(false);
		hero.name = "hero";
		hero.textAlign = 0;
		// Hidden until the first frame, so it does not show before start has set alpha and pivot.
		hero.setVisible(false);
		
		hero.setFontSize(2);
		hero.setText("This is a test");
		parent.addChild(hero);
	}

	public void start() {
		// Reset so a restarted animation fires fadeOutEvent again.
		fadeOutStarted = false;
		heroWidth = hero.getWidth();
		heroHeight = hero.getHeight();
		
		hero.setColor(color);
		hero.setAlpha(alpha);
		// The horizontal pivot is always the center and the vertical one follows alignment, so y
		// marks the label's middle, top or bottom.
		hero.setPivotX(hero.getWidth()/2);
		if (alignment == ALIGN_CENTER) {
			hero.setPivotY(hero.getHeight()/2);
		} else if (alignment == ALIGN_TOP) {
			hero.setPivotY(0);
		} else if (alignment == ALIGN_BOTTOM) {
			hero.setPivotY(hero.getHeight());
		}
		timer.tickEvent.add(frameListener);
		lastFrameTime = System.currentTimeMillis();
		startTime = System.currentTimeMillis();
		timer.start();
		
	}
	
	private void finish() {
		timer.tickEvent.remove(frameListener);
		timer.stop();
		// The label is removed from the parent only if it has not already been disposed.
		if (!hero.isDisposed()) parent.removeChild(hero);
		finishedEvent.dispatch(null);
		
	}

	public TextLabel getHero() {
		return hero;
	}

	public void setStartScale(float startScale) {
		this.startScale = startScale;
	}

	public void setEndScale(float endScale) {
		this.endScale = endScale;
	}

	public void setDuration(long durationMs) {
		this.durationMs = durationMs;
	}
	
	public void setAlignment(int alignment) {
		this.alignment = alignment;
	}
	
}
