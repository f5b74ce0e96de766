package yo.app.location.header;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.gl.display.Container;
import rs.lib.gl.ui.LayoutPanel;

import yo.app.App;
import yo.app.b.widgets.WidgetContainer;
import yo.app.display.TemperatureIndicatorPanel;
import yo.app.playback.PlaybackBase;
import yo.lib.gl.stage.YoStage;

/**
 * The main screen's HUD over the landscape stage, for one App. A subclass builds its panels in
 * init() and places them in doLayout(); this base keeps the stage, the game that may play over the
 * screen, the overlay widgets and the HUD's touch input, and tells of each finished layout.
 */
public abstract class ScreenController extends Container {
    /**
     * The HUD's touch input; off while a game plays over the screen.
     */
    public static class Input {
        private final DisplayObjectContainer myTarget;
        private boolean myIsEnabled = true;

        Input(DisplayObjectContainer target) {
            myTarget = target;
        }

        public void setEnabled(boolean value) {
            myIsEnabled = value;
            myTarget.setInteractive(value);
        }

        public boolean isEnabled() {
            return myIsEnabled;
        }
    }

    protected App app;
    public Stage stage;
    public YoStage yoStage;
    /**
     * The landscape stage as the HUD shows it, below its panels.
     */
    protected YoStage screen;
    /**
     * Holds the landscape that the app attaches.
     */
    public YoStage landscapeHolder;
    protected boolean myWasResized;

    /**
     * 0 the usual layout, 1 and 2 the layouts without the landscape's panels (2 the folder at the
     * bottom).
     */
    protected int orientationMode;
    protected float gapSize;
    protected float marginSize;
    protected SlidingPanel hud;
    protected DisplayObjectContainer hudBackground;
    protected TimeBarPanel timeBarPanel;
    protected TimeIndicatorPanel timeIndicatorPanel;
    protected TemperatureIndicatorPanel temperatureIndicatorPanel;
    protected InfoFlowController clockPanel;
    protected LiveButtonHelper sunPanel;
    protected PrecipitationChanceWidget moonPanel;
    protected LocationWidget sunButton;
    protected LayoutPanel spacerPanel;
    protected LayoutPanel notificationPanel;
    /**
     * The overlay widgets along the screen's bottom.
     */
    protected WidgetContainer weatherWarningPanel;

    private final Input myInput;
    private final Signal<Event> myOnAfterLayout = new Signal<>();
    private PlaybackBase myGame;
    private boolean myIsInitialised;
    private boolean myIsPanelDragged;
    private boolean myStageWasInteractive;

    public ScreenController(App app) {
        this.app = app;
        stage = app.getView().getStage();
        yoStage = app.getView().stageView.yoStage;
        landscapeHolder = yoStage;
        screen = yoStage;
        myInput = new Input(this);
    }

    protected abstract void init();

    @Override
    protected void doBeforeChildrenDispose() {
        hide();
        if (weatherWarningPanel != null) {
            weatherWarningPanel.dispose();
            weatherWarningPanel = null;
        }
    }

    public App getApp() {
        return app;
    }

    /**
     * The orientation mode (see orientationMode).
     */
    public int getMode() {
        return orientationMode;
    }

    public Input getInput() {
        return myInput;
    }

    public WidgetContainer getWidgetContainer() {
        return weatherWarningPanel;
    }

    public Signal<Event> getOnAfterLayout() {
        return myOnAfterLayout;
    }

    @Override
    public void setSize(float width, float height) {
        if (width == getWidth() && height == getHeight()) return;
        myWasResized = true;
        super.setSize(width, height);
    }

    /**
     * Builds the panels on the first call; each call then lays them out if anything changed.
     */
    @Override
    public void apply() {
        if (!myIsInitialised) {
            myIsInitialised = true;
            init();
        }
        super.apply();
    }

    @Override
    public void validate() {
        boolean invalid = isInvalid();
        super.validate();
        if (!invalid || isDisposed()) return;
        if (myGame != null) {
            myGame.setSize(getWidth(), getHeight());
        }
        myWasResized = false;
        myOnAfterLayout.dispatch(null);
    }

    /**
     * Shows the game over the screen, sized to it.
     */
    public void setGame(PlaybackBase game) {
        hide();
        myGame = game;
        addChild(game);
        game.setSize(getWidth(), getHeight());
    }

    /**
     * Takes the game off the screen.
     */
    public void hide() {
        if (myGame == null) return;
        if (myGame.parent == this) {
            removeChild(myGame);
        }
        myGame = null;
    }

    /**
     * The HUD's panel is being dragged: the landscape under it takes no touches until it settles.
     */
    public void onPanelDrag(float openFraction, boolean isOpen) {
        if (myIsPanelDragged) return;
        myIsPanelDragged = true;
        Runnable panelRequest = app.getStageController().onPanelRequest;
        if (panelRequest != null) {
            panelRequest.run();
        }
        myStageWasInteractive = yoStage.isInteractive();
        yoStage.setInteractive(false);
    }

    /**
     * The panel's backdrop shows as far as the panel is open.
     */
    public void onPanelMove(float openFraction) {
        if (hudBackground != null) {
            hudBackground.setAlpha(openFraction);
        }
    }

    public void onPanelSettled() {
        if (!myIsPanelDragged) return;
        myIsPanelDragged = false;
        yoStage.setInteractive(myStageWasInteractive);
    }

    /**
     * Back to the start state for a newly attached landscape: no game, input on, laid out again.
     */
    public void reset() {
        hide();
        myInput.setEnabled(true);
        invalidate();
    }

    public SlidingPanel getSlidingPanel() {
        return hud;
    }
}
