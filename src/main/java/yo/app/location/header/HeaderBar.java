/*
 * Works in one of two modes, set by the public constructor used. With a HeaderModel it shows the
 * current message's title; with a HeaderView it shows the current tip's text. Each public
 * constructor subscribes onChange to its source's signal. update() shows the row only while
 * getText() returns text, and it invalidates both the row and the screen. doLayout reads the text
 * again on each pass, and the release of a touch on the row calls onTap().
 */
package yo.app.location.header;

import rs.lib.display.MotionEvent;
import rs.lib.display.text.TextField;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.ui.LayoutPanel;

/**
 * A row of the HUD that shows the header's current message (the top bar) or tip (the footer). It
 * is visible while there is one; a tap runs the message's action or the tip's.
 */
public class HeaderBar {
    private final ScreenController myScreen;
    private final HeaderModel myModel;
    private final HeaderView myView;
    private final LayoutPanel myPanel;
    private TextField myText;
    private final EventListener<Event> onChange = e -> update();
    /**
     * Only the up of a motion counts as a tap, so a press alone does nothing.
     */
    private final EventListener<Event> onMotion = e -> {
        MotionEvent m = (MotionEvent) e;
        if (m.isUp()) onTap();
    };

    public HeaderBar(ScreenController screen, HeaderModel model) {
        this(screen, model, null);
        model.onChange.add(onChange);
    }

    public HeaderBar(ScreenController screen, HeaderView view) {
        this(screen, null, view);
        view.onTipChange.add(onChange);
    }

    private HeaderBar(ScreenController screen, HeaderModel model, HeaderView view) {
        myScreen = screen;
        myModel = model;
        myView = view;
        myPanel = new LayoutPanel() {
            @Override
            protected void doStageAdded() {
                super.doStageAdded();
                if (myText == null) {
                    myText = new TextField(stage.getUiManager().fontStyles.getSmallStyle());
                    myText.alignment = TextField.ALIGN_CENTER;
                    addChild(myText);
                }
                // Runs on each stage add so that the row's visibility matches the text present at
                // that moment.
                update();
            }

            @Override
            protected void doLayout() {
                if (myText == null) return;
                float scale = stage.getUiManager().dpiScale;
                float padding = (float) Math.floor(8 * scale);
                String text = getText();
                // The text wraps within the width less the padding on both sides. At scale 2 the
                // padding is 16, so a row 400 wide wraps its text at 368 and is as tall as the
                // text plus 32.
                myText.setMaxWidth(getWidth() - 2 * padding);
                myText.setText(text == null ? "" : text);
                myText.setX(padding);
                myText.setY(padding);
                setSizeInternal(getWidth(), myText.getHeight() + 2 * padding, false);
            }
        };
        // The name follows the mode: "topBar" for messages and "footer" for tips.
        myPanel.name = model != null ? "topBar" : "footer";
        myPanel.setInteractive(true);
        myPanel.onMotion.add(onMotion);
        // The row starts hidden until update() finds text.
        myPanel.setVisible(false);
    }

    public void dispose() {
        if (myModel != null) myModel.onChange.remove(onChange);
        if (myView != null) myView.onTipChange.remove(onChange);
        myPanel.onMotion.remove(onMotion);
        if (myPanel.parent != null) {
            myPanel.parent.removeChild(myPanel);
        }
        myPanel.dispose();
    }

    /**
     * The bar's row; the screen lays it out while it is visible.
     */
    public LayoutPanel getPanel() {
        return myPanel;
    }

    /**
     * Exactly one of myModel and myView is set by the public constructors, so a null model means
     * the tip mode. A null result means there is nothing to show.
     */
    private String getText() {
        if (myModel != null) {
            HeaderMessage message = myModel.getMessage();
            return message == null ? null : message.getTitle();
        }
        Tip tip = myView.getTip();
        return tip == null ? null : tip.getText();
    }

    private void update() {
        myPanel.setVisible(getText() != null);
        myPanel.invalidate();
        myScreen.invalidate();
    }

    /**
     * A message's action() also closes it, which moves the model on to the next queued message.
     */
    private void onTap() {
        if (myModel != null) {
            HeaderMessage message = myModel.getMessage();
            if (message != null) message.action();
            return;
        }
        Tip tip = myView.getTip();
        if (tip != null) tip.tap();
    }
}
