/*
 * Drives lighting and tapping for a new year tree built from a sprite container. Its named
 * children are the background, branches, day and night stars, two ball containers and a garland.
 * The constructor finds these children, gives each ball a random colour, and sets up a Garland on
 * the stage ticker and new year monitor. updateLight runs when the container is added to stage and
 * on each light or full stage model change. It decides darkness from the stage light, applies
 * ground and light colour transforms, shows the night star only when dark and switched on, and
 * passes the light to the garland. Taps work only while dark and toggle the star with a panned
 * click. dispose unhooks the listeners and nulls the view, after which updateLight does nothing.
 */
package yo.lib.gl.effects.newyearTree;

import rs.lib.Logger;
import rs.lib.color.ColorTransforms;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.PointD;
import rs.lib.display.TouchEvent;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.util.ClipRectUtils;
import rs.lib.gl.display.TapListener;
import rs.lib.sound.SoundPool;

import yo.lib.gl.effects.garland.Garland;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class NewyearTree {
	/**
	 * Ball palette; each ball takes one entry at random during construction.
	 */
	private static final int[] COLORS = new int[]{14036012, 9776066, 14228595, 15046914, 16769076, 6792289, 3098072, 2721737, 16777215};
	private DisplayObjectContainer myContainer;
	private DisplayObject myBackgroundOb;
	private DisplayObject myBranchesOb;
	private DisplayObject myStarDayOb;
	private DisplayObject myStarNightOb;
	private DisplayObjectContainer myBallsFrontContainer;
	private DisplayObjectContainer myBallsBackContainer;
	private Garland myGarland;
	private LandscapeView myLandscapeView;
	/**
	 * Passed to the colour transforms as given. It is not derived here and stays NaN unless the
	 * owner sets it.
	 */
	public float distance = Float.NaN;
	private EventListener<Event> onAdded = (e) -> {
		this.updateLight();
	};
	private EventListener<Event> onRemoved = (e) -> {
	};
	private EventListener<Event> onStageModelChange = (e) -> {
		YoStageModelDelta delta = (YoStageModelDelta)((DataEvent)e).data;
		if(delta.all || delta.light) {
			this.updateLight();
		}

	};
	private boolean myTapListening = false;
	private PointD myTempPoint = new PointD();
	private TapListener myTapListener;
	private TapListener.Callback onTap = new TapListener.Callback() {
		@Override
		public void handle(TouchEvent event) {
			// The click plays before the toggle; the sound does not depend on the star state.
			NewyearTree.this.makeTapSound();
			NewyearTree.this.myIsStarOn = !NewyearTree.this.myIsStarOn;
			NewyearTree.this.updateLight();
		}
	};
	private boolean myIsStarOn;
	private float[] colorTransform;
	private float[] colorTransform2;
	private float[] airColorTransform;

	public NewyearTree(LandscapeView landscapeView, DisplayObjectContainer container) {
		this.myIsStarOn = true;
		this.colorTransform = ColorTransforms.create();
		this.colorTransform2 = ColorTransforms.create();
		this.airColorTransform = ColorTransforms.create();
		this.myTapListener = new TapListener();
		this.myLandscapeView = landscapeView;
		this.myContainer = container;
		this.myContainer.name = "newyearTree";
		this.myBackgroundOb = this.myContainer.getChildByName("background");
		this.myBranchesOb = this.myContainer.getChildByName("branches");
		this.myStarDayOb = this.myContainer.getChildByName("starDay");
		this.myStarNightOb = this.myContainer.getChildByName("starNight");
		this.myBallsFrontContainer = (DisplayObjectContainer)this.myContainer.getChildByName("ballsFront");
		this.myBallsBackContainer = (DisplayObjectContainer)this.myContainer.getChildByName("ballsBack");
		this.updateBallColors();
		DisplayObjectContainer c = (DisplayObjectContainer)this.myContainer.getChildByName("garland");
		YoStageModel stageModel = landscapeView.getStageModel();
		this.myGarland = new Garland(c, stageModel.ticker);
		this.myGarland.setNewYearMonitor(stageModel.newYearMonitor);
		this.myGarland.offPhase = 0.9F;
		this.myGarland.period = 15000.0F;
		this.myGarland.setStyle(4);
		stageModel.onChange.add(this.onStageModelChange);
		this.myContainer.getOnAddedToStage().add(this.onAdded);
		this.myContainer.getOnRemovedFromStage().add(this.onRemoved);
		this.myContainer.setInteractive(false);
	}

	public void dispose() {
		if(this.myTapListening) {
			this.myTapListener.remove();
			// Cleared so the listener is not removed a second time.
			this.myTapListening = false;
			this.myTapListener = null;
		}

		// The garland is disposed and dropped here, and the stage model listener is unhooked while
		// the view is still referenced.
		this.myGarland.dispose();
		this.myGarland = null;
		this.myLandscapeView.getStageModel().onChange.remove(this.onStageModelChange);
		// With the view nulled, any later updateLight returns at its first check.
		this.myLandscapeView = null;
		this.myContainer.getOnAddedToStage().remove(this.onAdded);
		this.myContainer.getOnRemovedFromStage().remove(this.onRemoved);
	}

	private void updateLight() {
		if(this.myLandscapeView == null) {
			return;
		}

		// Darkness comes from the stage light's own human-darkness test, not from a luminance
		// threshold.
		boolean isDark = this.myLandscapeView.getStageModel().light.isDarkForHuman();
		if(this.myTapListening != isDark) {
			this.myTapListening = isDark;
			if(isDark) {
				this.myTapListener.add(this.myContainer, this.onTap);
			} else {
				this.myTapListener.remove();
			}
		}

		// Each update fetches two transforms: "light" for glowing parts and "ground" for unlit
		// parts.
		this.myLandscapeView.getStageModel().findColorTransform(this.airColorTransform, this.distance, "light");
		this.myLandscapeView.getStageModel().findColorTransform(this.colorTransform, this.distance, "ground");
		float[] branchesCt = this.colorTransform;
		// In the dark, branches and balls use a fixed colour combined with the light transform,
		// built in colorTransform2. The background and day star stay on the ground transform.
		if(isDark) {
			ColorTransforms.setColor(this.colorTransform2, 7368816);
			ColorTransforms.multiply(this.colorTransform2, this.airColorTransform, this.colorTransform2);
			branchesCt = this.colorTransform2;
		}

		this.myBackgroundOb.setColorTransform(this.colorTransform);
		this.myBranchesOb.setColorTransform(branchesCt);
		this.myStarDayOb.setColorTransform(this.colorTransform);
		// The night star shows only when it is dark and the star has not been tapped off.
		boolean isStar = isDark && this.myIsStarOn;
		this.myStarNightOb.setVisible(isStar);
		if(isStar) {
			this.myStarNightOb.setColorTransform(this.airColorTransform);
		}

		this.myBallsFrontContainer.setColorTransform(branchesCt);
		this.myBallsBackContainer.setColorTransform(branchesCt);
		if(this.myGarland == null) {
			Logger.failWithStack("myGarland is null");
		}
		// The garland receives the light transform and the darkness flag to update its own look.
		this.myGarland.updateLight(this.airColorTransform, isDark);
	}

	private void makeTapSound() {
		SoundPool soundPool = this.myLandscapeView.getYoStage().getSoundPool();
		if(soundPool == null) {
			return;
		}

		String soundName = "light_switch_1";
		SoundPool.Sound sound = soundPool.getSound("yolib/" + soundName);
		PointD dcPoint = this.myTempPoint;
		dcPoint.x = 0.0F;
		PointD gcPoint = ClipRectUtils.localToGlobal(this.myContainer, dcPoint);
		float f = ClipRectUtils.globalToLocal(this.myLandscapeView.getDob(), gcPoint).x;
		// Same mapping as the pan: an x of 0 gives -1, and an x of half the view width gives 0.
		sound.pan = Math.min(1.0F, Math.max(-1.0F, f / this.myLandscapeView.getWidth() * 2.0F - 1.0F));
		sound.volume = Math.min(1.0F, Math.max(0.0F, 0.2F));
		sound.play();
	}

	private void updateBallColors() {
		this.updateBallColorsInContainer(this.myBallsFrontContainer);
		this.updateBallColorsInContainer(this.myBallsBackContainer);
	}

	private void updateBallColorsInContainer(DisplayObjectContainer container) {
		int n = container.children.size();

		for(int i = 0; i < n; ++i) {
			// Each child is cast to a container; children without a "color" child keep their drawn
			// colour.
			DisplayObjectContainer c = (DisplayObjectContainer)container.getChildAt(i);
			DisplayObject ball = c.getChildByName("color");
			if(ball != null) {
				float[] ct = ball.requestColorTransform();
				// The index runs from 0 to 8; for example, a random value of 0.5 picks entry 4.
				int color = COLORS[(int)(Math.random() * (double)COLORS.length)];
				ColorTransforms.setColor(ct, color);
				ball.applyColorTransform();
			}
		}

	}

	public void setPlay(boolean value) {
		// Call only before dispose, since dispose nulls myGarland.
		this.myGarland.setPlay(value);
	}

	public DisplayObjectContainer getContainer() {
		return this.myContainer;
	}

}
