package yo.app.view.playback.game;

import rs.lib.display.Image;
import rs.lib.display.MotionEvent;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.app.App;
import yo.app.playback.PlaybackBase;
import yo.lib.gl.GlThread;

/**
 * Keep the ball up: the ball is kicked in from the bottom of the screen and falls back; a touch
 * kicks it up again. The game stops once the ball falls out at the bottom.
 */
public class BallGame extends PlaybackBase {
	private static final float GRAVITY = 1.5f; // screen heights per s^2
	private static final float KICK = 1.2f; // screen heights per s

	private Image myBall;
	private Stage myStage;
	private float myX;
	private float myY;
	private float mySpeedY;

	private final EventListener<Event> onTick = e -> tick();
	private final EventListener<Event> onTouch = e -> onMotion((MotionEvent) e);

	public BallGame(App host) {
		super(host);
		name = "ballGame";
	}

	@Override
	protected void onStart() {
		myBall = new Image(GlThread.getInstance().atlas.getTexture("soccer-ball"));
		myBall.setPivotX(myBall.getWidth() / 2);
		myBall.setPivotY(myBall.getHeight() / 2);
		addChild(myBall);
		myX = getWidth() / 2;
		myY = getHeight();
		mySpeedY = -KICK * getHeight();
		setInteractive(true);
		onMotion.add(onTouch);
		myStage = m_host.getView().getStage();
		myStage.ticker.onTick.add(onTick);
		ready = true;
	}

	@Override
	protected void onStop() {
		myStage.ticker.onTick.remove(onTick);
		onMotion.remove(onTouch);
		removeChild(myBall);
		myBall = null;
	}

	private void onMotion(MotionEvent e) {
		if (!e.isDown() || myBall == null) return;
		mySpeedY = -KICK * getHeight();
	}

	private void tick() {
		float dt = myStage.ticker.getDelta() / 1000f;
		mySpeedY += GRAVITY * getHeight() * dt;
		myY += mySpeedY * dt;
		if (myY - myBall.getHeight() / 2 > getHeight()) {
			stop();
			return;
		}
		myBall.setX(myX);
		myBall.setY(myY);
	}
}
