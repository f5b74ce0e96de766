/*
 * Draws a landscape pumpkin that can be lit or put out at night. The constructor builds a day
 * sprite and a night container with body and inner-glow children, then sizes the actor and
 * subscribes to stage model changes. updateLight runs at construction and on every light or full
 * change. It decides darkness from ambient luminance, applies distance-based colour transforms,
 * shows the night sprite only when it is dark and the light is on, and registers the tap listener
 * only while dark. tick animates the night glow's alpha, and each tap toggles the light and plays
 * a panned click.
 */
package yo.lib.gl.effects.halloween;

import rs.lib.DeviceMetrics;
import rs.lib.Logger;
import rs.lib.color.ColorTransforms;
import rs.lib.display.ClipRect;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Image;
import rs.lib.display.PointD;
import rs.lib.display.TouchEvent;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.util.ClipRectUtils;
import rs.lib.gl.display.TapListener;
import rs.lib.gl.spritetree.SpriteTree;
import rs.lib.sound.SoundPool;

import yo.lib.gl.stage.landscape.LandscapeActor;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class Pumpkin extends LandscapeActor {
	/**
	 * Ambient luminance below this counts as dark. With 0.5, a luminance of 0.4 turns on the night
	 * look and tapping.
	 */
	public float luminanceDark = 0.5F;
	/**
	 * Toggled by taps and kept across day and night, so a pumpkin put out stays unlit on the next
	 * night.
	 */
	private boolean myIsLightOn = true;
	/**
	 * Records whether the tap listener is registered, so add and remove are called only on a
	 * change and doDispose knows whether to remove it.
	 */
	private boolean myTapListening = false;
	private DisplayObject myDayOb;
	private DisplayObjectContainer myNightOb;
	private DisplayObject myNightBodyOb;
	private DisplayObject myNightInnerGlowOb;
	/**
	 * Glow cycle state: the phase climbs from 0 to myGlowPhaseMax at myGlowPhaseSpeed per unit of
	 * dt, then a new max and speed are drawn.
	 */
	private float myGlowPhase = 0.0F;
	private float myGlowPhaseMax = 1.0F;
	private float myGlowPhaseSpeed = 0.001F;
	private float[] colorTransform = ColorTransforms.create();
	private float[] airColorTransform = ColorTransforms.create();
	/**
	 * Scratch point reused by makeTapSound.
	 */
	private PointD myTempPoint = new PointD();
	private TapListener myTapListener = new TapListener();
	private EventListener<Event> onStageModelChange = (e) -> {
		// Stage model events that arrive after disposal are ignored.
		if(isDisposed()) return;
		YoStageModelDelta delta = (YoStageModelDelta)((DataEvent)e).data;
		if(delta.all || delta.light) {
			updateLight();
		}
	};
	private TapListener.Callback onTap = new TapListener.Callback() {
		@Override
		public void handle(TouchEvent event) {
			myIsLightOn = !myIsLightOn;
			updateLight();
			makeTapSound(myIsLightOn);
		}
	};

	public Pumpkin(LandscapeView view) {
		super(view, new DisplayObjectContainer());
		this.name = "pumpkin";
		this.setInteractive(true);
		SpriteTree s = view.getYoStage().getTextureController().landscapeShareTask.getSpriteTree();
		Image dayOb = (Image)s.createDisplayObject("PumpkinDay");
		dayOb.name = "day";
		this.myDayOb = dayOb;
		this.getContainer().addChild(this.myDayOb);
		this.myNightOb = (DisplayObjectContainer)s.createDisplayObject("PumpkinNight");
		((DisplayObjectContainer)this.myNightOb).name = "night";
		this.getContainer().addChild(this.myNightOb);
		this.myNightBodyOb = ((DisplayObjectContainer)this.myNightOb).getChildByName("body");
		this.myNightInnerGlowOb = ((DisplayObjectContainer)this.myNightOb).getChildByName("innerGlow");
		PointD size = new PointD();
		// Measured once the day and night sprites are added.
		ClipRectUtils.getSize(this, size);
		this.setWidth(size.x);
		this.setHeight(size.y);
		// The hit area is at least 30 density-scaled pixels per side and centred on the origin,
		// while the actor's width and height keep the real size. For example, density 2 and a 40
		// by 50 sprite give a hit rect at (-30, -30) of size 60 by 60.
		size.x = Math.max(size.x, DeviceMetrics.density * 30.0F);
		size.y = Math.max(size.y, DeviceMetrics.density * 30.0F);
		this.myHitRect = new ClipRect(-size.x / 2.0F, -size.y / 2.0F, size.x, size.y);
		view.getStageModel().onChange.add(this.onStageModelChange);
		// Sets the initial day or night look and tap state.
		this.updateLight();
	}

	@Override
	public void doDispose() {
		this.myLandscapeView.getStageModel().onChange.remove(this.onStageModelChange);
		// The tap listener is removed only if it was added, that is, if the last update found it
		// dark.
		if(this.myTapListening) {
			this.myTapListener.remove();
		}
		super.doDispose();
	}

	@Override
	public void tick(float dt) {
		super.tick(dt);
		if(this.myNightOb.isVisible()) {
			this.myGlowPhase += this.myGlowPhaseSpeed * dt;
			// The new max falls in 0.5 to 1.0 (a random 0.5 to 1.3 capped at 1). The new speed
			// falls between 0.00005 and 0.00045 per unit of dt.
			if(this.myGlowPhase > this.myGlowPhaseMax) {
				this.myGlowPhase = 0.0F;
				this.myGlowPhaseMax = (float)Math.min(1.0D, Math.random() * 0.8D + 0.5D);
				this.myGlowPhaseSpeed = (float)((Math.random() * 0.4F + 0.05F) / 1000.0D);
			}

			// rises from 0 to myGlowPhaseMax at the middle of the phase and falls back
			double k = this.myGlowPhaseMax - Math.abs(this.myGlowPhase - this.myGlowPhaseMax / 2.0F) * 2.0F;
			// With max 1 and phase 0.25, k is 0.5, giving body alpha 0.5 and glow alpha 0.8. At
			// phase 0 or at max, k is 0, so the alphas rest at 0.2 and 0.4.
			float bodyAlpha = (float)Math.min(1.0D, 0.2D + k * 0.6D);
			this.myNightBodyOb.setAlpha(bodyAlpha);
			float glowAlpha = (float)Math.min(1.0D, 0.4D + k * 0.8D);
			this.myNightInnerGlowOb.setAlpha(glowAlpha);
		}
	}

	private void updateLight() {
		if(this.myLandscapeView == null) {
			return;
		}

		if(this.myLandscapeView.isDisposed()) {
			// In debug logging mode a call after the view is disposed fails loudly; otherwise it
			// is ignored.
			if(Logger.debugLogging) {
				throw new RuntimeException("Landscape is already disposed, landscape=" + this.myLandscapeView.getLandscape());
			}
			return;
		}

		YoStageModel stageModel = this.myLandscapeView.getStageModel();
		float y = stageModel.light.findAmbientLightLuminance();
		boolean isDark = y < this.luminanceDark;
		boolean isLightVisible = isDark && this.myIsLightOn;
		// Taps are listened for only while dark, so tapping in daylight does nothing.
		if(this.myTapListening != isDark) {
			this.myTapListening = isDark;
			if(isDark) {
				this.myTapListener.add(this, this.onTap);
			} else {
				this.myTapListener.remove();
			}
		}

		float zDistance = this.distance;
		// Fallback distance is z in pixels divided by pixels per metre; for example, z 200 at 50
		// pixels per metre gives 4.
		if(Float.isNaN(zDistance)) {
			zDistance = this.getZ() / this.myLandscapeView.getPixelsPerMeter();
		}

		// The day sprite gets the general transform and the night sprite the "light" variant,
		// which is applied only while the night sprite is visible.
		stageModel.findColorTransform(this.colorTransform, zDistance);
		stageModel.findColorTransform(this.airColorTransform, zDistance, "light");
		this.myDayOb.setColorTransform(this.colorTransform);
		this.myNightOb.setVisible(isLightVisible);
		if(isLightVisible) {
			this.myNightOb.setColorTransform(this.airColorTransform);
		}
	}

	private void makeTapSound(boolean isOn) {
		LandscapeView view = this.getLandscapeView();
		SoundPool soundPool = view.getYoStage().getSoundPool();
		if(soundPool == null) {
			return;
		}

		String soundName = "light_switch_1";
		SoundPool.Sound sound = soundPool.getSound("yolib/" + soundName);
		PointD dcPoint = this.myTempPoint;
		dcPoint.x = 0.0F;
		PointD gcPoint = ClipRectUtils.localToGlobal(this, dcPoint);
		float f = ClipRectUtils.globalToLocal(view.getDob(), gcPoint).x;
		// Pan maps the view x from 0..width onto -1..1. For example, width 800 and x 600 give 0.5,
		// and the clamp keeps off-screen positions in range.
		sound.pan = Math.min(1.0F, Math.max(-1.0F, f / view.getWidth() * 2.0F - 1.0F));
		sound.volume = Math.min(1.0F, Math.max(0.0F, 0.2F));
		sound.play();
	}
}
