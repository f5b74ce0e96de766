/*
 * Coordinates the app's screen with its GL stage: it keeps the screen sized to the stage, swaps in
 * landscape controllers, and runs one game playback at a time over the screen. attachGame disables
 * input and hides widgets. The game's stop event restores them, disposes the game once it is
 * ready, and clears gameReady. resumedEvent fires both after the load and after the stop. The
 * guides are created lazily, and dispose releases them and the wait-screen host when a stage was
 * attached; dispose also sets the flag that isGameReady checks.
 */
package yo.app.controller;

import kotlin.Unit;

import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.gl.renderer.GlRenderer;

import yo.activity.guide.HintsGuide;
import yo.activity.guide.MenuGuide;
import yo.activity.guide.ScreenGuide;
import yo.app.App;
import yo.app.playback.PlaybackBase;
import yo.app.location.header.ScreenController;
import yo.app.b.widgets.WidgetContainer;
import yo.app.view.AppView;
import yo.app.view.LandscapeController;
import yo.app.landscape.special.football.FootballSpecial;
import yo.host.control.WaitScreenController;
import yo.host.control.YoStageController;
import yo.lib.gl.stage.landscape.Landscape;

public class AppViewController {
	private App app;
	private LandscapeController landscapeView;
	private WaitScreenController host;
	private ScreenGuide guideScreen;
	private MenuGuide guideMenu;
	private HintsGuide guideHints;
	private Stage view;
	private PlaybackBase game;
	private boolean disposed;
	/**
	 * Relays every stage resize to updateLayout; start or attachLandscape registers it, and
	 * dispose removes it.
	 */
	private EventListener sizeListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			AppViewController.this.onViewChanged((Event)event);
		}
	};
	
	
	/**
	 * Added once to the game's stopped event, so it runs for a single stop of each attached game.
	 */
	private EventListener gameListener = new EventListener() {
		@Override
		public void onEvent(Object event) {
			onGameEvent((Event)event);
		}
		
		public void onGameEvent(Event e) {
			AppView viewContainer = AppViewController.this.app.getView();
			ScreenController screen = viewContainer.screen;
			screen.getInput().setEnabled(true);
			
			WidgetContainer container = screen.getWidgetContainer();
			if (container != null) container.show(true);
			// The game is disposed only once it reports ready, through disposeGameTask.
			game.runWhenReady(AppViewController.this.disposeGameTask);
			// gameReady is cleared through the dispatcher, the same way onGameLoaded sets it, and
			// listeners then hear resumedEvent.
			RsSystemContext.getInstance().dispatcher.post(()->{
				AppViewController.this.gameReady = false;
				AppViewController.this.resumedEvent.dispatch(null);
				return null;
			});
		}
		
	};
	
	private Runnable disposeGameTask = new Runnable() {
		@Override
		public void run() {
			AppView viewContainer = AppViewController.this.app.getView();
			ScreenController screen = viewContainer.screen;
			screen.hide();
			
			PlaybackBase game = AppViewController.this.game;
			game.dispose();
			// Clearing the field makes hasGame false and lets attachGame accept another game.
			AppViewController.this.game = null;
		}
	};
	
	public Runnable idleTask = () -> doNothing();
	public Signal resumedEvent = new Signal();
	private boolean gameReady = false;
	
	public AppViewController(App app) {
		this.app = app;
	}
	
	public void dispose() {
		// Set first, so isGameReady and any callback it already scheduled return early.
		disposed = true;
		if (landscapeView != null) landscapeView.dispose();
		// Without an attached stage the method stops here, leaving guides and host as they are.
		if (view == null) return;
		view.resizeSignal.remove(sizeListener);
		if (guideScreen != null) {
			guideScreen.dispose();
			guideScreen = null;
		}
		if (guideMenu != null) {
			guideMenu.dispose();
			guideMenu = null;
		}
		if (guideHints != null) {
			guideHints.dispose();
			guideHints = null;
		}
		if (host != null) {
			host.stop();
			host = null;
		}
	}
	
	/**
	 * Keeps the screen laid out to the stage's size from now on, before any landscape is attached.
	 */
	public void start() {
		// A second call, or a call while the view has no stage yet, does nothing.
		if (view != null) return;
		Stage stage = app.getView().getStage();
		if (stage == null) return;
		view = stage;
		view.resizeSignal.add(sizeListener);
	}

	public void attachLandscape(Landscape landscape) {
		AppView appView = app.getView();
		// Remembers whether start already added sizeListener, so the listener is not added twice.
		boolean started = view != null;
		view = appView.getStage();
		ScreenController screen = appView.screen;
		GlRenderer glRenderer = view.getGlRenderer();
		// The screen is reset and sized to the stage before the landscape is placed in it.
		screen.reset();
		updateLayout();
		if (!started) view.resizeSignal.add(sizeListener);
		screen.landscapeHolder.setLandscape(landscape);
		// The previous landscape controller is disposed before its replacement starts.
		if (landscapeView != null) landscapeView.dispose();
		landscapeView = new LandscapeController(glRenderer, screen.landscapeHolder);
		landscapeView.start();
	}

	private static void doNothing() {
	}

	public boolean isGameReady() {
		// Returns the flag as it is now; the check scheduled below runs later and may stop a game
		// that has not become ready.
		if (disposed) return false;
		if (app.getThreadController() == null) return false;
		app.getThreadController().callLater(()->{
			if (disposed) return null;
			if (game != null && !game.isReady()) game.stop();
			return null;
		});
		return gameReady;
	}
	
	
	private void onViewChanged(Event e){
		updateLayout();
	}

	private void updateLayout() {
		AppView appView = app.getView();
		Stage view = appView.getStage();
		ScreenController screen = appView.screen;
		int w = view.getViewWidth();
		int h = view.getViewHeight();
		// With squareLayout the height follows the width, e.g. a 1080 x 1920 view gives a 1080 x
		// 1080 screen.
		screen.setSize(w, Logger.squareLayout ? w : h);
		screen.apply();
		
		
	}
	
	public void attachGame(PlaybackBase value){
		// Only one game at a time: a call while one is attached or still marked ready is logged
		// and ignored.
		if (game != null || gameReady) {
			Logger.logSevere("Game is not null");
			return;
		}

		game = value;
		AppView viewContainer = app.getView();
		ScreenController screen = viewContainer.screen;
		screen.getInput().setEnabled(false);
		WidgetContainer container = screen.getWidgetContainer();
		if (container != null) container.show(false);

		screen.setGame(game);
		// The stop listener is added before start, so a stop during start is still heard.
		game.stoppedEvent.addOnce(gameListener);
		game.start();
		
		// gameReady is set later through the dispatcher, not by this call.
		RsSystemContext.getInstance().dispatcher.post(()->{
			return AppViewController.this.onGameLoaded();
		});
	}
	
	private Unit onGameLoaded() {
		gameReady = true;
		resumedEvent.dispatch(null);
		return null;
	}

	public void requestSleep(){
		Logger.logDebug("AppViewController.requestSleep()");
		app.getThreadController().assertThread();
		
		if(app.getView() == null){
			Logger.logSevere("AppViewController.requestSleep(), getView() is null");
			return;
		}
		
		
		YoStageController stageController = app.getStageController();
		// Without a stage controller nothing is put to sleep; requestWakeUp behaves the same way.
		if(stageController == null) return;
		stageController.requestSleep();
	}
	
	public void requestWakeUp(){
		app.getThreadController().assertThread();
		
		YoStageController stageController = app.getStageController();
		if(stageController == null) return;
		stageController.releaseSleep();
	}

	public void setHost(WaitScreenController waitScreenController) {
		host = waitScreenController;
	}
	
	public WaitScreenController getHost(){
		return host;
	}
	
	public HintsGuide getGuideHints() {
		// Created on first request and kept until dispose releases it; the other two guides work
		// the same way.
		if(guideHints == null){
			guideHints = new HintsGuide(app);
		}
		
		return guideHints;
	}

	public ScreenGuide getGuideScreen() {
		if(guideScreen == null){
			guideScreen = new ScreenGuide(app);
		}
		
		return guideScreen;
	}
	
	public MenuGuide getGuideMenu() {
		if(guideMenu == null){
			guideMenu = new MenuGuide(app);
		}
		
		return guideMenu;
	}

	public boolean hasGame() {
		return game != null;
	}
	
	public PlaybackBase getGame(){
		return game;
	}

	private FootballSpecial mySpecial;

	/**
	 * The special event playing on the landscape, null when none plays.
	 */
	public FootballSpecial getSpecial() {
		return mySpecial;
	}

	public void startSpecial(FootballSpecial special) {
		mySpecial = special;
		// The listener is added before start, so the special is cleared even if it finishes during
		// start.
		special.onFinish.addOnce(e -> mySpecial = null);
		special.start();
	}
}
