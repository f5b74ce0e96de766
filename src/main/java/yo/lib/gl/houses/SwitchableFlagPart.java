/*
 * Turns a child named "flag" into a clickable switch. Each click plays a panned switch sound,
 * flips the on state and sets a target rotation, and a ticker listener then turns the flag toward
 * that target until it lands. The body, the flag and the optional snow take their colors from the
 * stage model's light. doAttach must run first, since it fetches the display objects that the
 * other methods use.
 */
package yo.lib.gl.houses;

import rs.lib.color.ColorTransforms;
import rs.lib.display.ClickEvent;
import rs.lib.display.DisplayObject;
import rs.lib.display.PointD;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.util.ClipRectUtils;
import rs.lib.gl.ui.InteractionHelper;
import rs.lib.gl.ui.interaction.ClickListener;
import rs.lib.sound.SoundPool;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class SwitchableFlagPart extends LandscapePart {

	private DisplayObject bodyDob;
	private DisplayObject snowDob;
	private DisplayObject flagDob;

	private ClickListener clickListener = new ClickListener() {
		
		@Override
		public void handle(ClickEvent e) {
			playSwitchSound();
			isOn = !isOn;
			// On means upright, rotation 0; off means a quarter turn back, -PI/2, which is also
			// the rotation set at attach.
			targetRotation = isOn ? 0 : -(float)Math.PI/2;
			updateFlagState();
		}
	};
	
	private EventListener<Event> tickListener = new EventListener<Event>() {
		@Override
		public void onEvent(Event e) {
			tick(e);
		}

		public void tick(Event e) {
			float dt = stageModel.ticker.deltaMs;
			// rotationSpeed is PI per 1000 ms, so a full quarter-turn switch of PI/2 takes about
			// 500 ms.
			float dr = rotationSpeed * dt;
			if (targetRotation < flagDob.getRotation()) dr = -dr;
			// True when this step would reach or pass the target in the direction of travel; the
			// flag is then snapped onto the target and the listener removes itself.
			boolean over = dr > 0 == flagDob.getRotation() + dr > targetRotation;
			if (over) {
				flagDob.setRotation(targetRotation);
				stageModel.ticker.onTick.remove(tickListener);
				isAnimating = false;
				return;
			}
			flagDob.setRotation(flagDob.getRotation() + dr);
		}
	};
	private float[] colorTransform = ColorTransforms.create();
	private boolean isOn = false;
	private float targetRotation = 0;
	private boolean isAnimating = false;
	private float rotationSpeed = (float)Math.PI * 1 / 1000;
	private PointD tmpPoint = new PointD();
	private InteractionHelper interactionHelper = new InteractionHelper();

	public SwitchableFlagPart(String name, float distance) {
		super(name);
		myDistance = distance;
		
	}
	
	@Override
	protected void doAttach() {
		bodyDob = getContentContainer().getChildByName("body");
		snowDob = null;
		snowDob = getContentContainer().getChildByName("snow");
		flagDob = getContentContainer().getChildByName("flag");
		flagDob.setRotation(-(float)Math.PI/2);
		updateColors();
		getContentContainer().setInteractive(true);
		interactionHelper.attach(getContentContainer(), clickListener);
	}

	@Override
	protected void doDetach() {
		if (isAnimating) {
			stageModel.ticker.onTick.remove(tickListener);
		}
		interactionHelper.detach();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) {
			updateColors();
		}
	}

	private void updateColors() {
		stageModel.findColorTransform(colorTransform, myDistance);
		bodyDob.setColorTransform(colorTransform);;
		flagDob.setColorTransform(colorTransform);;
		if (snowDob != null) {
			stageModel.findColorTransform(colorTransform, myDistance, "snow");
			snowDob.setColorTransform(colorTransform);
		}
	}

	private void updateFlagState() {
		boolean animate = flagDob.getRotation() != targetRotation;
		// Nothing changes if isAnimating already matches whether the flag is off target.
		if (isAnimating == animate) return;
		isAnimating = animate;
		if (!animate) {
			stageModel.ticker.onTick.remove(tickListener);
		}
		stageModel.ticker.onTick.add(tickListener);
	}

	private void playSwitchSound() {  
		LandscapeView landscapeView = getLandscapeView();
		SoundPool sp = getYoStage().getSoundPool();
		// With no sound pool the click stays silent, but the caller still toggles the flag.
		if (sp == null) return;

        String soundName = "yolib/"+"light_switch_1";
		SoundPool.SoundHandle sh = sp.obtain(soundName);
        tmpPoint.x = 0;
        PointD gpt = ClipRectUtils.localToGlobal(getContentContainer(), tmpPoint);
		
        PointD wpt = ClipRectUtils.globalToLocal(landscapeView.getDob(), gpt);

		float L = -1;
		float L2 = 1;
		// Maps the sound's x in the landscape view to a stereo pan. f is 0 at the left edge and 1
		// at the right, so p = 2f - 1; for x 300 in a view 1200 wide, f is 0.25 and p is -0.5.
		// Points off screen are clamped to -1..1.
		float f = wpt.x / landscapeView.getWidth();
		float p = f * (L2 - L) + L;
        p = Math.min(L2, p);
        p = Math.max(-L2, p);
        sh.pan = p;
        
        float v = 0.2f;
        v = Math.min(1, v);
        v = Math.max(0, v);
    	
		sh.volume = v;
		sh.play();
	}

}
