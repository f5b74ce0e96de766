/*
 * Shows a small "Weather is out of date" label and slides it between two x positions that the
 * screen sets. update() decides whether the label shows and runs once on construction and again
 * after each change of the location info model, posted to the panel's thread. slideTo() moves the
 * panel at once while it has no parent; once it has a parent, it animates x with one reused tween.
 * setPanelX and setPanelHiddenX store their target and move the panel only when that target
 * matches the current state.
 */
package yo.app.location.header;

import rs.lib.animation.Tween;
import rs.lib.display.text.TextField;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.ui.LayoutPanel;
import rs.lib.locale.Platform;

import yo.app.phone.PhoneScreenController;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherUtil;

/**
 * Warns that the current weather is old (not updated for more than two hours). The warning slides
 * in from the screen's side to its x, and out to its hidden x when the weather is fresh again.
 */
public class AlertPanel {
    /**
     * The limit is 7200 seconds, and the test in update() is strict: weather aged 7201 s shows the
     * warning, while weather aged exactly 7200 s does not.
     */
    private static final long MAX_WEATHER_AGE_SEC = 2 * 60 * 60;

    private final PhoneScreenController myController;
    private final LayoutPanel myPanel;
    private TextField myText;
    private boolean myIsShown = false;
    private int myShownX = 0;
    private int myHiddenX = 0;
    private Tween myTween;
    /**
     * The listener does not call update() directly; it posts it to the panel's thread controller.
     */
    private final EventListener<Event> onWeatherChange = e -> AlertPanel.this.myPanel.getThreadController().post(() -> update());

    public AlertPanel(PhoneScreenController controller) {
        myController = controller;
        myPanel = new LayoutPanel() {
            @Override
            protected void doStageAdded() {
                super.doStageAdded();
                // The text field needs the stage's font styles, so it is made on the first stage
                // add; the null check keeps a later re-add from adding a second field.
                if (myText == null) {
                    myText = new TextField(stage.getUiManager().fontStyles.getSmallStyle());
                    myText.setText(Platform.translate("Weather is out of date"));
                    addChild(myText);
                }
            }

            @Override
            protected void doLayout() {
                // Before the first stage add there is no text field, so the size stays as it is.
                if (myText == null) return;
                setSizeInternal(myText.getWidth(), myText.getHeight(), false);
            }
        };
        myPanel.name = "alertPanel";
        getModel().onChange.add(onWeatherChange);
        // myIsShown starts false, so when the weather is fresh this first call returns early and
        // leaves the panel at x 0 until setPanelHiddenX moves it.
        update();
    }

    public void dispose() {
        // The listener goes first so that no model change reaches a panel that is being torn down.
        getModel().onChange.remove(onWeatherChange);
        if (myTween != null) {
            myTween.cancel();
            myTween = null;
        }
        if (myPanel.parent != null) {
            myPanel.parent.removeChild(myPanel);
        }
        myPanel.dispose();
    }

    public LayoutPanel getPanel() {
        return myPanel;
    }

    public boolean isShown() {
        return myIsShown;
    }

    /**
     * The x the warning stands at while shown.
     */
    public void setPanelX(int value) {
        myShownX = value;
        if (myIsShown) {
            slideTo(value);
        }
    }

    /**
     * The x the warning slides out to, past the screen's side.
     */
    public void setPanelHiddenX(int value) {
        myHiddenX = value;
        if (!myIsShown) {
            slideTo(value);
        }
    }

    private MomentModel getModel() {
        return myController.getApp().getModel().getLocationInfo();
    }

    private void update() {
        MomentModel model = getModel();
        boolean shown = model.weather != null && model.moment.isLive()
            && WeatherUtil.getWeatherAgeSec(model.weather) > MAX_WEATHER_AGE_SEC;
        // Only a change of state slides the panel and invalidates the controller; repeated model
        // changes with the same result do nothing.
        if (myIsShown == shown) return;
        myIsShown = shown;
        slideTo(shown ? myShownX : myHiddenX);
        myController.invalidate();
    }

    private void slideTo(float x) {
        // A panel without a parent is not on screen, so it jumps straight to x with no animation.
        if (myPanel.parent == null) {
            myPanel.setX(x);
            return;
        }
        // A single 300-long tween on x is kept and reused; a running slide is cancelled so that
        // the new target starts from wherever x is now.
        if (myTween == null) {
            myTween = Tween.to(myPanel, "x");
            myTween.setDuration(300);
        } else if (myTween.isRunning()) {
            myTween.cancel();
        }
        myTween.setTargets(x);
        myTween.start();
    }
}
