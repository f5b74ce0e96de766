package yo.app.landscape.special.football;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.gl.display.ColorRect;

import yo.app.App;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.model.StageTicker;

/**
 * A ball kicked across the landscape: it flies in from the left, bounces on the ground line,
 * losing height at every bounce, and rolls out on the right. onFinish fires once it has left the
 * stage or the special is stopped. Runs on the GL thread, driven by the stage ticker.
 */
public class FootballSpecial {
	private static final float GRAVITY = 2.5f;
	private static final float BOUNCE = 0.6f;
	private static final float GROUND = 0.8f;

	public Signal<Event> onFinish = new Signal<>();

	private final App myApp;
	private YoStage myStage;
	private StageTicker myTicker;
	private ColorRect myBall;
	private float myX;
	private float myY;
	private float myVx;
	private float myVy;
	private float mySize;
	private boolean myIsRunning;

	private final EventListener<Event> onTick = event -> tick();

	public FootballSpecial(App app) {
		myApp = app;
	}

	public void start() {
		if (myIsRunning) {
			throw new IllegalStateException("FootballSpecial is already running");
		}
		myStage = myApp.getView().stageView.yoStage;
		myTicker = myStage.getModel().ticker;
		float w = myStage.getWidth();
		float h = myStage.getHeight();
		mySize = Math.max(8, h / 24);
		myBall = new ColorRect();
		myBall.setColor(0xffffff);
		myBall.resize(mySize, mySize);
		myX = -mySize;
		myY = h * GROUND - h / 3;
		// crosses the stage in about four seconds
		myVx = w / 4000f;
		myVy = 0;
		myStage.addChild(myBall);
		place();
		myIsRunning = true;
		myTicker.onTick.add(onTick);
	}

	public boolean isRunning() {
		return myIsRunning;
	}

	private void tick() {
		float dt = myTicker.deltaMs;
		float h = myStage.getHeight();
		float ground = h * GROUND - mySize;
		float g = GRAVITY * h / 1000000f;
		myVy += g * dt;
		myX += myVx * dt;
		myY += myVy * dt;
		if (myY > ground) {
			myY = ground;
			myVy = -myVy * BOUNCE;
		}
		myBall.setRotation(myBall.getRotation() + myVx * dt / mySize * 2);
		place();
		if (myX > myStage.getWidth()) {
			stop();
		}
	}

	private void place() {
		myBall.setX(myX);
		myBall.setY(myY);
	}

	/**
	 * Takes the ball away; onFinish fires.
	 */
	public void stop() {
		if (!myIsRunning) {
			return;
		}
		myIsRunning = false;
		myTicker.onTick.remove(onTick);
		myStage.removeChild(myBall);
		myBall.dispose();
		myBall = null;
		onFinish.dispatch(null);
	}
}
