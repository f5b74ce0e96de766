/*
 * Shows a spinning ball, and during a countdown a day count, on the overlay within a fixed date
 * window. updateCountdown measures days to a start and an end date in the location's time zone,
 * then sets the active flag, ball visibility and label. The container reads the active flag
 * through isActive. While on stage, a timer spins the ball and, once a pending hint time passes,
 * opens a tooltip. A tap attaches a ball game and records the tap. The screen's after-layout
 * signal keeps an open hint aligned with the ball.
 */
package yo.app.b.widgets;

import java.util.Calendar;

import rs.lib.DeviceMetrics;
import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.display.ClipRect;
import rs.lib.display.Image;
import rs.lib.display.PointD;
import rs.lib.display.TouchEvent;
import rs.lib.display.text.TextField;
import rs.lib.display.text.TextFormat;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.display.Background;
import rs.lib.gl.util.ClipRectUtils;
import rs.lib.gl.display.TouchHandler;
import rs.lib.gl.spritetree.TextureAtlas;
import rs.lib.gl.ui.HintBubble;
import rs.lib.gl.ui.ScreenStyles;
import rs.lib.locale.Platform;
import rs.lib.time.CalendarFactory;
import rs.lib.time.TimeUtils;
import rs.lib.util.Timer;

import yo.app.App;
import yo.app.controller.AppViewController;
import yo.app.view.playback.game.BallGame;
import yo.app.location.header.ScreenController;
import yo.host.model.options.AppPreferences;
import yo.host.model.prefs.HostUtils;
import yo.host.control.WaitFontStyles;
import yo.lib.gl.GlThread;
import yo.lib.model.location.moment.MomentModel;

public class WorldCupCounter extends OverlayWidget {
	private long worldCupStartMillis;
	private long worldCupEndMillis;
	private Image ballSprite;
	/**
	 * Added to the ball's rotation on each timer tick.
	 */
	private float rotationSpeed = 0.004363323f;
	private MomentModel model;
	private TextField countLabel;
	private Timer timer;
	private float ballSize;
	private boolean active;
	private TouchHandler touchHandler = new TouchHandler();
	/**
	 * -1 means no hint is pending; otherwise it holds the wall-clock time after which the rotate
	 * listener opens the hint.
	 */
	private long hintTimeMillis = -1;
    private HintBubble hintBubble;
    /**
     * Scratch point reused by positionHint for coordinate conversion.
     */
    private PointD ballPosition = new PointD();

	public WorldCupCounter(App host) {
		m_host = host;

		TextureAtlas atlas = GlThread.getInstance().atlas;
		model = m_host.getModel().getMomentModel();
		ScreenStyles appStyle = m_host.getView().getUiManager().getStyles();
		float density = appStyle.density;

		this.ballSprite = new Image(atlas.getTexture("soccer-ball"));
		Image image = this.ballSprite;
		image.name = "ball";
		image.setPivotX(image.getWidth() / 2);
		image.setPivotY(image.getHeight() / 2);
		
        setInteractive(true);
        // The listener named tickListener is the touch callback that opens the game, not a timer
        // tick.
        touchHandler.attach(this, tickListener);
        // The minimum touch area is a square of 50 density units; with density 2 it is 100 by 100.
        minTouchHeight = density * 50f;
        minTouchWidth = minTouchHeight;

		this.addChild(this.ballSprite);

		TextFormat preset = appStyle.fontStyles.getLabelFormat();
		this.countLabel = new TextField(preset);
		this.countLabel.setText("?");
		this.countLabel.alignment = 0;
		Background bg = new Background(0x888888, 0.8f);
        bg.paddingY = 2;
        bg.paddingX = 2;
		this.countLabel.setBackground(bg);
		this.addChild(this.countLabel);

        this.addChild(this.countLabel);

		// Scales the ball so its height matches the label's font size; for example, font size 16
		// on a 64-pixel texture gives scale 0.25.
		float scale = preset.fontSize * 1f / this.ballSprite.getHeight();
		this.ballSprite.setScaleX(scale);
		this.ballSprite.setScaleY(scale);
        
		this.ballSize = this.ballSprite.getWidth();
		
		this.timer = new Timer(16);
		
		Calendar cal = CalendarFactory.create();
		cal.set(Calendar.YEAR, 2018);
		cal.set(Calendar.MONTH, Calendar.JUNE);
		cal.set(Calendar.DAY_OF_MONTH, 14);
		this.worldCupStartMillis = cal.getTimeInMillis();
		
		
		// Reuses the same calendar, so only the date fields change and the time of day equals the
		// start value's.
		cal.set(Calendar.YEAR, 2018);
		cal.set(Calendar.MONTH, Calendar.JULY);
		cal.set(Calendar.DAY_OF_MONTH, 14);
		this.worldCupEndMillis = cal.getTimeInMillis();
		
		boolean debug = Logger.debugLogging;
	}
		@Override
		protected void doDispose() {
	        touchHandler.detach();
	        if (hintBubble != null) {
	            hintBubble.dispose();
	            hintBubble = null;
	        }
	        super.dispose();
    }

	@Override
    protected void doStageAdded() {
        this.model.day.onChange.add(this.dayChangeListener);
        this.timer.onTick.add(this.rotateListener);
        this.timer.start();
        this.updateCountdown();
        // Schedules the hint one second after staging, only if the ball was never tapped and hints
        // are enabled.
        if (!HostUtils.isBallTapped()) {
			if (AppPreferences.isHintEnabled()) {
				hintTimeMillis = System.currentTimeMillis() + 1000;
			}
		}

        // Keeps an open hint aligned with the ball after each screen layout.
        m_host.getView().screen.getOnAfterLayout().add(layoutListener);
    }
    
    @Override
    protected void doStageRemoved () {
    	// Undoes each subscription from doStageAdded and stops the timer, so nothing spins while
    	// off stage.
    	m_host.getView().screen.getOnAfterLayout().remove(layoutListener);
    	
        this.model.day.onChange.remove(this.dayChangeListener);
        this.timer.onTick.remove(this.rotateListener);
        this.timer.stop();
    }
    
    @Override
    protected void doLayout() {
    	ScreenStyles appStyle = m_host.getView().getUiManager().getStyles();
		float density = appStyle.density;
		
    	float p = 4f * density;
        
        // The pivot is the ball's centre, so these coordinates place its centre; the int cast
        // snaps to whole pixels. For example, density 2 and ballSize 16 give x 24 and y 8.
        float x = (int)(density * 8f + this.ballSize / 2f);
        float y = (int)(this.ballSize / 2f);

        this.ballSprite.setX(x);
        this.ballSprite.setY(y);
        
        x = (float) (this.ballSprite.getX() + this.ballSize / 2f + p);
        // The label sits right of the ball past a gap p and is vertically centred on the ball's
        // centre.
        y = (float) (this.ballSprite.getY() - this.countLabel.getTextHeight() / 2f);
        
        this.countLabel.setX((int)x);
        this.countLabel.setY((int)y); 

        // For example, with p 8, ballSize 16 and a text width of 10, the widget is 42 wide and 24
        // high.
        this.setSize(this.ballSize + 2f * p + this.countLabel.getTextWidth(), this.ballSize + p);
    }

    private void onDayChange(Event e) {
        this.updateCountdown();
    }

    @Override
    public void update() {
        this.updateCountdown();
    }
    
    private void updateCountdown() {
    	// The value from getLocalTime for the moment's time zone is the reference both day counts
    	// are measured against.
    	long timezoneOffsetMillis = TimeUtils.getLocalTime(model.moment.getTimeZone());
    	
    	long daysLeftToWCStart = TimeUtils.getDaysBetween(worldCupStartMillis, timezoneOffsetMillis);
    	long daysLeftToWCEnd = TimeUtils.getDaysBetween(worldCupEndMillis, timezoneOffsetMillis);
    	
    	// For example, a start count of 2 is the countdown and the label shows "2". Start -5 with
    	// end 10 is the tournament, showing the ball at 0.6 alpha with no label. A start count of
    	// 4 makes the widget inactive.
    	boolean isWorldCup = daysLeftToWCStart <= 0 && daysLeftToWCEnd >= 0;
    	boolean isCountdownPeriod = daysLeftToWCStart > 0 && daysLeftToWCStart <= 3;
    	this.active = isWorldCup || isCountdownPeriod;
    	
    	boolean isBallVisible = isCountdownPeriod || isWorldCup;
    	this.ballSprite.setVisible(isBallVisible);
    	
    	String s = daysLeftToWCStart + " days left to World Cup in Russia";
    	
    	if (isBallVisible) {
    		// Alpha is reset to full on every update, so leaving the tournament period restores an
    		// opaque ball.
    		this.ballSprite.setAlpha(1.0f);
    		if (isWorldCup) {
    			this.ballSprite.setAlpha(0.6f);
    		}
    	}
    	
    	this.countLabel.setVisible(isCountdownPeriod);
    	if (isCountdownPeriod) {
    		this.countLabel.setText("" + daysLeftToWCStart);
    	}
    	
    	
    	this.invalidate();
    }
    
    @Override
    public boolean isActive() {
    	return this.active;
    }
	
    private void onTouch (TouchEvent e) {
        this.showHint();
    }

    /**
     * Despite the name, this closes any open hint, cancels a pending one, attaches a ball game
     * only when none is attached, and records the tap.
     */
    private void showHint() {
		// Watches get no game, and the tap is not recorded.
		if (DeviceMetrics.isWatch) return;
        if (hintTimeMillis != -1) {
            hintTimeMillis = -1;
        }
        if (hintBubble != null) {
            hintBubble.setOpen(false);
        }

        AppViewController controller = m_host.getController();
        if (controller.getGame() == null) {
            controller.attachGame(new BallGame(m_host));
        }
		// The tap is recorded through the system dispatcher rather than inline; it stops the hint
		// from being scheduled on later staging.
		RsSystemContext.getInstance().dispatcher.post(() -> {
			HostUtils.setBallTapped();
			return null;
		});
    }

    /**
     * Replaces any existing bubble with a tooltip that lasts 5000 ms. The bubble is added to the
     * screen, positioned and opened.
     */
    private void createHint () {
        if (this.hintBubble != null) {
            this.hintBubble.dispose();
        }
        this.hintBubble = new HintBubble();
        hintBubble.setType(HintBubble.TYPE_TOOLTIP);
        hintBubble.setMargin(0);
        String text = Platform.translate("Tap the ball to play");
        hintBubble.setText(text);
        hintBubble.setDuration(5000L);
        this.hintBubble.init();
        ScreenController screen = m_host.getView().screen;
        // The screen's font styles must be WaitFontStyles, or the cast throws.
        WaitFontStyles style  = (WaitFontStyles)m_host.getView().getUiManager().getStyles().fontStyles;
        hintBubble.setTextStyle(style.getHintStyle());

        screen.addChild(hintBubble);
        this.positionHint();
        hintBubble.setOpen(true);
        // addOnce ties the dismiss listener to this bubble's single close.
        this.hintBubble.onClose.addOnce(hintDismissListener);
    }

    private void positionHint () {
        ScreenController screen = m_host.getView().screen;
        // Converts the ball's centre to its top-left corner; a ball at (24, 8) with size 16 gives
        // (16, 0). The point then goes from this widget's space through global space into the
        // screen's.
        ballPosition.set(ballSprite.getX() - ballSprite.getWidth() / 2, ballSprite.getY() - ballSprite.getHeight() / 2);
        PointD p = ClipRectUtils.localToGlobal(this, ballPosition, ballPosition);
        p = ClipRectUtils.globalToLocal(screen, p, p);
        ClipRect rect = new ClipRect(p.x, p.y, ballSprite.getWidth(), ballSprite.getHeight());
        hintBubble.setTargetRect(rect);
    }

	private App m_host;


	private EventListener layoutListener = new EventListener() {
		@Override
		public void onEvent(Object e) {
			onLayoutChanged((Event)e);
		}
		
		public void onLayoutChanged(Event e) {
			if (hintBubble == null) return;
			// A hint over a hidden parent is disposed instead of being repositioned.
			if (!parent.isVisible() && hintBubble != null) {
				hintBubble.dispose();
				hintBubble = null;
				return;
			}
			
			positionHint();
		}
	};
	
	private EventListener dayChangeListener = new EventListener<Event>() {

		@Override
		public void onEvent(Event e) {
			onDayChange(e);			
		}
	};
	
	private EventListener rotateListener = new EventListener() {
		@Override
		public void onEvent(Object e) {
			this.onRotate((Event)e);
		}
		
		public void onRotate(Event e) {
			ballSprite.setRotation(ballSprite.getRotation() + rotationSpeed);
			// Clearing the time first makes the hint fire at most once; if the widget is not
			// visible then, the pending hint is dropped.
			if (hintTimeMillis != -1 && System.currentTimeMillis() > hintTimeMillis) {
				hintTimeMillis = -1;
                if (isVisible()) {
                    createHint();
                }
			}
		}

	};
	
	private final TouchHandler.Listener tickListener = event -> onTouch(event);
	
	private EventListener hintDismissListener = new EventListener() {
		@Override
		public void onEvent(Object e) {
			onHintDismissed((Event)e);
		}
		
		public void onHintDismissed (Event event) {
            // Tapping the hint counts as tapping the ball, so the hint is not scheduled again.
            if (hintBubble.wasTapped) {
				RsSystemContext.getInstance().dispatcher.post(() -> {
					HostUtils.setBallTapped();
					return null;
				});
            }
			// Clearing the reference makes layout events and showHint skip the closed bubble.
			hintBubble = null;
        }
	};


}
