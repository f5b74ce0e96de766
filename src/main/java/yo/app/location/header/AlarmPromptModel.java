/*
 * Shows a Snooze and Dismiss strip on the main screen and reports one outcome per start. start
 * builds the panel on first use, resets resultCode, shows the strip and re-lays out the screen. A
 * button click or cancel goes through finish, which acts only while active, so only the first
 * outcome is recorded and onFinish fires once per start. Listeners read resultCode when onFinish
 * fires.
 */
package yo.app.location.header;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.gl.ui.Button;
import rs.lib.gl.ui.LayoutPanel;
import rs.lib.locale.Platform;

/**
 * The ringing alarm's prompt on the main screen: a strip with Snooze and Dismiss. It finishes
 * with resultCode 1 for snooze, 2 for dismiss, 0 when cancelled.
 */
public class AlarmPromptModel {
    public static final int RESULT_CANCEL = 0;
    public static final int RESULT_SNOOZE = 1;
    public static final int RESULT_DISMISS = 2;

    public final Signal<Event> onFinish = new Signal<>();
    /**
     * Reset to cancel by each start and set by finish before onFinish fires.
     */
    public int resultCode = RESULT_CANCEL;

    private final ScreenController myScreen;
    private LayoutPanel myPanel;
    private Button mySnoozeButton;
    private Button myDismissButton;
    private boolean myIsActive;

    /**
     * Kept as fields so dispose can remove the same listener objects createPanel added.
     */
    private final EventListener<Event> snoozeListener = e -> finish(RESULT_SNOOZE);
    private final EventListener<Event> dismissListener = e -> finish(RESULT_DISMISS);

    public AlarmPromptModel(ScreenController screen) {
        myScreen = screen;
    }

    public void dispose() {
        // Nothing to unhook when the panel was never made.
        if (myPanel == null) return;
        mySnoozeButton.onClick.remove(snoozeListener);
        myDismissButton.onClick.remove(dismissListener);
        // A later start builds a fresh panel and fresh buttons.
        myPanel = null;
    }

    /**
     * The strip, made on the first start; null before.
     */
    public LayoutPanel getPanel() {
        return myPanel;
    }

    public boolean isActive() {
        return myIsActive;
    }

    public void start() {
        if (myPanel == null) {
            createPanel();
        }
        // Clears the previous run's outcome so a cancelled run does not report an old snooze or
        // dismiss.
        resultCode = RESULT_CANCEL;
        myIsActive = true;
        myPanel.setVisible(true);
        // The screen is invalidated and applied after each visibility change, here and in finish.
        myScreen.invalidate();
        myScreen.apply();
    }

    public void cancel() {
        finish(RESULT_CANCEL);
    }

    private void finish(int code) {
        // A second click or a cancel after finishing does nothing, so onFinish fires once per
        // start.
        if (!myIsActive) return;
        myIsActive = false;
        // Set before dispatch so onFinish listeners see the outcome.
        resultCode = code;
        myPanel.setVisible(false);
        myScreen.invalidate();
        myScreen.apply();
        onFinish.dispatch(new Event(Event.CHANGE));
    }

    private void createPanel() {
        LayoutPanel panel = new LayoutPanel();
        panel.name = "alarmPrompt";
        mySnoozeButton = new Button();
        mySnoozeButton.init();
        mySnoozeButton.setText(Platform.translate("Snooze"));
        mySnoozeButton.onClick.add(snoozeListener);
        myDismissButton = new Button();
        myDismissButton.init();
        myDismissButton.setText(Platform.translate("Dismiss"));
        myDismissButton.onClick.add(dismissListener);
        panel.addChild(mySnoozeButton);
        panel.addChild(myDismissButton);
        // Validated before sizes are read, so widths and heights reflect the translated texts.
        mySnoozeButton.validate();
        myDismissButton.validate();
        // The gap is half the Snooze height: a 120 by 40 Snooze gives a gap of 20 and puts Dismiss
        // at x 140.
        float gap = mySnoozeButton.getHeight() / 2;
        myDismissButton.setX(mySnoozeButton.getWidth() + gap);
        // Width ends at the right edge of Dismiss; height is that of the taller button.
        panel.setSize(myDismissButton.getX() + myDismissButton.getWidth(), Math.max(mySnoozeButton.getHeight(), myDismissButton.getHeight()));
        // Hidden until start shows it.
        panel.setVisible(false);
        myPanel = panel;
    }
}
