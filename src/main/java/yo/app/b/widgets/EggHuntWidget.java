/*
 * Shows an egg icon with the number of eggs still missing in the egg hunt model, as a badge that
 * is active while the hunt is enabled. The model's change signal is followed only while the widget
 * is on stage. Each change in the missing count restarts a timer, switches off the IdeaBulb, ends
 * any running hunt and refreshes the label; a count of 0 grants the reward. A tap either starts a
 * hunt and shows a hint for the current landscape or, once every egg is found, offers a restart.
 * Dialogs are posted to the main thread; the restart itself goes through the app's thread
 * controller.
 */
package yo.app.b.widgets;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import kotlin.Unit;

import rs.lib.DeviceMetrics;
import rs.lib.RsSystemContext;
import rs.lib.display.Image;
import rs.lib.display.Touch;
import rs.lib.display.text.TextField;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.core.DropShadow;
import rs.lib.gl.core.TouchManager;
import rs.lib.gl.spritetree.TextureAtlas;
import rs.lib.gl.ui.Theme;
import rs.lib.locale.Platform;
import rs.lib.util.Timer;

import yo.app.App;
import yo.app.location.header.ScreenController;
import yo.app.location.header.ScreenView;
import yo.host.HostApp;
import yo.lib.gl.GlThread;
import yo.lib.gl.effects.eggHunt.Egg;
import yo.lib.gl.effects.eggHunt.EggHuntModel;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.location.moment.MomentModel;

public class EggHuntWidget extends OverlayWidget {
    public static boolean debugMode;
    private App app;
    private Image eggIcon;
    private TextField countLabel;
    /**
     * Overlay drawn on the egg icon; disabled on every count change and re-enabled by timer ticks.
     */
    private IdeaBulb eggSprite;
    /**
     * Ticks re-enable eggSprite; startTimer sets a delay of 30000 before each start, and it runs
     * only while eggs are missing.
     */
    private Timer timer;
    /**
     * Cached missing count; the count listener compares against it, so signals with an unchanged
     * count do nothing.
     */
    private int missingEggs;
    /**
     * Last seen isEnabled value of the hunt model; a change dispatches a BadgeEvent.
     */
    private boolean enabled;
    private TouchManager touchHandler;
    /**
     * True between startHunt and stopHunt; guards stopHunt in the count and stage-removal paths.
     */
    private boolean huntActive = false;

    /**
     * Subscribed to the moment model's day signal; a new day only refreshes.
     */
    private final EventListener<Event> modelListener = (event) -> onModelChange(event);
    private EventListener<Event> eggCountListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            handleEggCount(event);
        }

        public void handleEggCount(Event e) {
            EggHuntModel model = getModel();
            int missingEggsCount = model.findMissingEggsCount();
            if (missingEggs == missingEggsCount) return;
            missingEggs = missingEggsCount;

            Timer timer = EggHuntWidget.this.timer;
            // Stop, then restart only if eggs remain: from 3 to 2 the wait starts over, from 1 to
            // 0 the timer stays stopped.
            timer.stop();
            if (missingEggsCount != 0) {
                startTimer();
            }
            IdeaBulb eggSprite = EggHuntWidget.this.eggSprite;
            eggSprite.setEnabled(false);
            // Any change in the count ends the current hunt.
            if (huntActive) {
                stopHunt();
            }
            if (missingEggsCount == 0) {
                RsSystemContext.getInstance().mainThread.post(this::reportComplete);
            }
            else if (missingEggsCount == 9) {
                RsSystemContext.getInstance().mainThread.post(this::reportFirstEgg);
            }
            refresh();
        }

        private Unit reportComplete() {
            // The reward is applied before the dialog and the analytics event.
            HostApp.getInstance().getModel().getLicenseManager().applyReward();

            showCompletionDialog();
            Bundle b = new Bundle();
            b.putString("action", "complete");
            RsSystemContext.getInstance().analytics.logEvent("eggHunt", b);
            return null;
        }

        private Unit reportFirstEgg() {
            Bundle b = new Bundle();
            b.putString("action", "firstEggFound");
            RsSystemContext.getInstance().analytics.logEvent("eggHunt", b);
            return null;
        }
    };
    private EventListener<Event> enabledListener = (event) -> onEggCountChange(event);

    /**
     * Built in an instance initializer, which runs before the constructor body, so it is ready
     * when touchHandler.init receives it.
     */
    private final TouchManager.TouchHandler tapHandler;
    {
        tapHandler = new TouchManager.TouchHandler() {
        @Override
        public void handle(Touch e) {
            // With every egg found, a tap offers a restart; otherwise it starts the hunt if needed
            // and shows a hint.
            if (missingEggs == 0) {
                RsSystemContext.getInstance().mainThread.post(this::requestRestart);
                return;
            }
            showHuntPrompt();
        }

        private Unit requestRestart() {
            showRestartDialog();
            return null;
        }
    };

    }
    /**
     * Listens to timer ticks, despite its name, and only lights eggSprite.
     */
    private final EventListener<Event> dayListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            handleDayChange(event);
        }

        public void handleDayChange(Event e) {
            eggSprite.setEnabled(true);
        }
    };

    public EggHuntWidget(App app) {
        touchHandler = new TouchManager();

        this.app = app;
        TextureAtlas atlas = GlThread.getInstance().atlas;
        minTouchWidth = minTouchHeight = 48 * DeviceMetrics.density;

        eggIcon = new Image(atlas.getTexture("egg"));
        // Scale 0.75 on tablets, 0.5 otherwise; eggSprite copies it so both images match in size.
        eggIcon.setScaleX((DeviceMetrics.isTablet ? 0.75f : 1/2f));
        eggIcon.setScaleY((DeviceMetrics.isTablet ? 0.75f : 1/2f));
        addChild(eggIcon);

        rs.lib.gl.ui.Theme theme = app.getView().getStage().getUiManager().theme;
        countLabel = new TextField(theme.getFont());
        countLabel.setText("?");
        countLabel.color = 0x000000;
        rs.lib.gl.core.DropShadow shadow = new rs.lib.gl.core.DropShadow(0x888888, 0.8f);
        shadow.offsetY = 2;
        shadow.offsetX = 2;
        countLabel.setShadow(shadow);
        addChild(countLabel);

        eggSprite = new IdeaBulb(app.getView().screen.yoStage.getModel().ticker);
        addChild(eggSprite.bulbSprite);
        float scaleX = eggIcon.getScaleX();
        eggSprite.bulbSprite.setScaleX(scaleX);
        eggSprite.bulbSprite.setScaleY(scaleX);
        eggSprite.setEnabled(false);

        timer = new Timer(16, 1);
        timer.tickEvent.add(dayListener);

        setInteractive(true);
        touchHandler.init(this, tapHandler);
        MomentModel momentModel = app.getModel().getMomentModel();
        momentModel.day.onChange.add(modelListener);
        // Day and enabled signals are followed for the widget's whole life; the egg count signal
        // is followed only while on stage.
        getModel().onEnabledChange.add(enabledListener);
    }

    @Override
    protected void doDispose() {
        app.getModel().getMomentModel().day.onChange.remove(modelListener);
        getModel().onEnabledChange.remove(enabledListener);
        touchHandler.dispose();
        super.dispose();
    }

    @Override
    public void update() {
        refresh();
    }

    private void refresh() {
        MomentModel momentModel = app.getModel().getMomentModel();
        //noinspection ConstantConditions
        boolean b = app.getView().screen.yoStage.getModel().eggHuntModel.isEnabled();
        // Only an actual change in enabled dispatches the badge event.
        if (enabled != b) {
            enabled = b;
            BadgeEvent event = new BadgeEvent(this);
            changeEvent.dispatch(event);
        }
        // Zero missing hides the number, leaving only the icon.
        boolean hasText = missingEggs != 0;
        countLabel.setVisible(hasText);
        if (hasText) {
            countLabel.setText("" + missingEggs);
        }
        invalidate();
    }

    @Override
    protected void doLayout() {
        float density = stage.getUiManager().dpiScale;
        eggIcon.setX(0);
        // The icon is raised by 2.5 dp; the count sits right of it, centred on the icon's middle.
        float top = - 2.5f * density;
        eggIcon.setY(top);
        float padding = 0 * density;
        countLabel.setX(eggIcon.getWidth() + padding);
        countLabel.setY(eggIcon.getY() + eggIcon.getHeight() / 2 - countLabel.getTextHeight() / 2);

        Image eggSprite = this.eggSprite.bulbSprite;
        eggSprite.setX(eggIcon.getX());
        eggSprite.setY(eggIcon.getY() + eggIcon.getHeight() / 2 - eggSprite.getHeight() / 2);
        // Icon width plus text width by icon height: a 24 px icon and 10 px of text give 34 by 24.
        float width = eggIcon.getWidth() + padding + countLabel.getTextWidth();
        setSize(width, eggIcon.getHeight());
        super.doLayout();
    }

    private void onEggCountChange(Event event) {
        refresh();
    }

    private void onLandscapeChange(Event event) {
        stopHunt();
    }

    private void onModelChange(Event event) {
        refresh();
    }

    @Override
    public boolean isActive() {
        return enabled;
    }

    @Override
    protected void doStageAdded() {
        EggHuntModel model = getModel();
        model.onChange.add(eggCountListener);
        // Seeds the cache, so the listener's first comparison is against the current count.
        missingEggs = model.findMissingEggsCount();
        if (missingEggs != 0) {
            startTimer();
        }
        refresh();
    }

    @Override
    protected void doStageRemoved() {
        EggHuntModel model = getModel();
        //noinspection ConstantConditions
        model.onChange.remove(eggCountListener);
        eggSprite.setEnabled(false);
        timer.stop();
        if (huntActive) {
            stopHunt();
        }
    }

    private void startTimer() {
        // Cancel first, so a running timer starts again from the full delay.
        timer.cancel();
        timer.setDelay(30000);
        timer.start();
    }

    private void showHuntPrompt() {
        if (!huntActive) {
            startHunt();
        }
        // The hint is built here; only the dialog is posted to mainThread.
        String hint = getLandscapeId();
        RsSystemContext.getInstance().mainThread.post(() -> showMessage(hint));
    }

    private Unit showMessage(String message) {
        String title = Platform.translate("Idea");
        // A null hint, when no next egg is found, shows a fallback text.
        if (message == null) message = ":(";

        AlertDialog.Builder b = new AlertDialog.Builder(app.getActivity());
        b.setTitle(title).setMessage(message).setCancelable(true);
        b.create().show();
        return null;
    }

    private String getLandscapeId() {
        // Returns the hint text for the current landscape, not the id.
        String current = app.getView().screen.yoStage.getLandscape().info.getId();
        String hint = getHint(current);
        return hint;
    }

    private EventListener<Event> landscapeListener = (event) -> onLandscapeChange(event);

    /**
     * Activates the screen view and listens to its landscape changes; stopHunt undoes both.
     */
    private void startHunt() {
        huntActive = true;
        ScreenView barController = app.getView().screen.getViewController().getView();
        barController.getContent().onLandscapeChange.add(landscapeListener);
        barController.activate();
    }

    private void stopHunt() {
        // The flag is cleared before the null check, so it resets even without a view controller.
        huntActive = false;
        ScreenController hostController = app.getView().screen;
        //noinspection ConstantConditions
        if (hostController.getViewController() == null) return;
        hostController.getViewController().getView().getContent().onLandscapeChange.remove(landscapeListener);
        hostController.getViewController().getView().deactivate();
    }

    private void showCompletionDialog() {
        String title = Platform.translate("Easter egg hunt");
        String message = Platform.translate("You have found all the eggs!") + "\n";
        message += Platform.translate("Good job.") + "\n";
        // Free-licence users get an extra line naming a 7-day ad-free reward.
        if (HostApp.getInstance().getModel().getLicenseManager().isFree()) {
            message += "\n" + Platform.translate("Your reward") + " - " + Platform.translateFormat("No advertising for {0} days", "7");
        }
        AlertDialog.Builder b = new AlertDialog.Builder(app.getActivity());
        b.setTitle(title).setMessage(message).setCancelable(true).setPositiveButton("OK", (di, which) -> dismissDialog(di, which));
        Dialog dialog = b.create();
        // Outside touches do not close it; back or OK does.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private static void dismissDialog(DialogInterface di, int which) {
        di.dismiss();
    }

    private void showRestartDialog() {
        String title = Platform.translate("Easter egg hunt");
        String message = Platform.translate("Play again?");
        AlertDialog.Builder b = new AlertDialog.Builder(app.getActivity());
        b.setTitle(title).setMessage(message).setCancelable(true).setPositiveButton(Platform.translate("Yes"), (di, which) -> onRestartConfirmed(di, which));
        b.create().show();
    }

    private void onRestartConfirmed(DialogInterface unusedDialogInterface, int unusedInt) {
        Bundle b = new Bundle();
        b.putString("action", "restart");
        RsSystemContext.getInstance().analytics.logEvent("eggHunt", b);
        app.getThreadController().post(this::restartHunt);
    }

    private Unit restartHunt() {
        // The posted task may run after disposal, and then it does nothing.
        if (myIsDisposed) return null;
        EggHuntModel model = getModel();
        model.restart();
        return null;
    }

    private EggHuntModel getModel() {
        //noinspection ConstantConditions
        return app.getView().screen.yoStage.getModel().eggHuntModel;
    }

    public String getHint(String landscapeId) {
        EggHuntModel model = getModel();
        Egg missingEgg = model.findNextMissingEgg(landscapeId);
        // Null when the model has no next missing egg or that egg has no landscape id.
        if (missingEgg == null) return null;
        String id = missingEgg.landscapeId;
        if (id == null) return null;
        //noinspection ConstantConditions
        String name = LandscapeInfoCollection.geti().get(id).getManifest().getName();
        return Platform.translateFormat("Look for eggs in {0} landscape", Platform.translate(name));
    }

}
