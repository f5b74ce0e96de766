package yo.app.location.header;

import rs.lib.RsSystemContext;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.gl.display.ColorRect;
import rs.lib.gl.display.Container;
import rs.lib.gl.ui.LayoutPanel;
import rs.lib.gl.ui.Slider;
import rs.lib.locale.Platform;

import yo.activity.MainFragment;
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

    /**
     * The swipe that drags the HUD's panel; its detector tells when a drag starts.
     */
    public class SwipeController {
        public Slider getDetector() {
            return hud.getSlider();
        }
    }

    /**
     * The panels at the screen's sides that the info flow keeps clear of, and the drawer (the HUD's
     * sliding panel) that shows them.
     */
    public class PanelController {
        /**
         * The lowest panel of the right column: the alert while shown (it stands below the
         * precipitation chance), or the precipitation chance.
         */
        public Container getLeftPanel() {
            if (alertPanel != null && alertPanel.isShown()) {
                return alertPanel.getPanel();
            }
            return moonPanel.getContainer();
        }

        public Container getRightPanel() {
            return moonPanel.getContainer();
        }

        public SlidingPanel getDrawer() {
            return hud;
        }
    }

    /**
     * The layers over the landscape (a game, the HUD's input) as the live button resets them.
     */
    public class Layers {
        public void reset() {
            ScreenController.this.reset();
        }
    }

    /**
     * Puts the HUD aside for a view of the whole landscape.
     */
    public class ViewController {
        public ScreenView getView() {
            return myScreenView;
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
    protected HeaderPanel headerPanel;
    protected ForecastPanel forecastPanel;
    protected AlertPanel alertPanel;
    protected InspectorPanel inspectorPanel;
    /**
     * The ringing alarm's prompt.
     */
    protected AlarmPromptModel statusPanel;
    /**
     * The header's messages, a row below the side columns.
     */
    protected HeaderBar topBar;
    /**
     * The header's tips, below the info flow.
     */
    protected HeaderBar footer;
    /**
     * Under everything: the fill that stands for the landscape while the stage is hidden.
     */
    protected Container background;
    protected ColorRect backgroundView;
    /**
     * The location widget's tap: the location organizer opens.
     */
    protected final EventListener<Event> actionListener = e -> onLocationAction();

    private final Input myInput;
    private final HeaderModel myHeaderModel = new HeaderModel();
    private final HeaderView myHeaderView = new HeaderView();
    private final SwipeController mySwipeController = new SwipeController();
    private final PanelController myPanelController = new PanelController();
    private final Layers myLayers = new Layers();
    private final ViewController myViewController = new ViewController();
    private final ScreenView myScreenView;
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
        myScreenView = new ScreenView(this);
        topBar = new HeaderBar(this, myHeaderModel);
        footer = new HeaderBar(this, myHeaderView);
        background = new Container();
        background.name = "background";
        backgroundView = new ColorRect();
        backgroundView.setColor(0x2a3845);
        background.addChild(backgroundView);
    }

    protected abstract void init();

    public abstract HeaderPanel getHeaderPanel();

    @Override
    protected void doBeforeChildrenDispose() {
        hide();
        topBar.dispose();
        footer.dispose();
        if (weatherWarningPanel != null) {
            weatherWarningPanel.dispose();
            weatherWarningPanel = null;
        }
        // the landscape stage goes while the screen is still on the stage its landscape detaches from
        yoStage.dispose();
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
            addChildAt(background, 0);
            if (hud != null) {
                hud.addChild(topBar.getPanel());
                hud.addChild(footer.getPanel());
            }
        }
        super.apply();
    }

    @Override
    public void validate() {
        boolean invalid = isInvalid();
        if (invalid && stage != null) {
            backgroundView.setVisible(!stage.isStageVisible());
        }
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
        app.getContentController().setBlocked(true);
        invalidate();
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
        app.getContentController().setBlocked(false);
        invalidate();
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
    /**
     * The messages shown in the top bar; guides add theirs here.
     */
    public HeaderModel getHeaderModel() {
        return myHeaderModel;
    }

    /**
     * The tips shown in the footer.
     */
    public HeaderView getHeaderView() {
        return myHeaderView;
    }

    /**
     * Text over the landscape would be hard to read while a game plays over the screen.
     */
    public boolean getHudReadConflict() {
        return myGame != null;
    }

    public SwipeController getSwipeController() {
        return mySwipeController;
    }

    /**
     * The info flow, which holds the weather state area.
     */
    public InfoFlowController getWeatherController() {
        return clockPanel;
    }

    public PanelController getPanelController() {
        return myPanelController;
    }

    public TimeIndicatorPanel getTimeBar() {
        return timeIndicatorPanel;
    }

    /**
     * What the live button says it does.
     */
    public String getLiveCaption() {
        return Platform.translate("Back to the current time");
    }

    public Layers getLayers() {
        return myLayers;
    }

    public ViewController getViewController() {
        return myViewController;
    }

    private void onLocationAction() {
        // The organizer is an Android screen: it opens on the main thread.
        RsSystemContext.getInstance().dispatcher.post(() -> {
            MainFragment fragment = (MainFragment) app.getFragment();
            if (fragment != null) {
                fragment.openLocationOrganizer();
            }
            return null;
        });
    }

    public SlidingPanel getSlidingPanel() {
        return hud;
    }

    /**
     * The alarm prompt over the landscape.
     */
    public AlarmPromptModel getAlarmPromptModel() {
        return statusPanel;
    }
}
