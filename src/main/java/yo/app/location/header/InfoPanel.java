package yo.app.location.header;

import rs.lib.display.text.FontStyle;
import rs.lib.display.text.TextField;
import rs.lib.gl.ui.LayoutPanel;

/**
 * A line of text in the HUD's info flow. It shows only while it has text; the subclass decides the
 * text in update(), which runs on stage add and when what it watches changes.
 */
public abstract class InfoPanel extends LayoutPanel {
    private TextField myText;
    private FontStyle myFontStyle;
    private String myValue;
    private float myTextWidth = Float.NaN;

    public InfoPanel() {
        setVisible(false);
    }

    protected abstract void update();

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        if (myText == null) {
            FontStyle style = myFontStyle != null ? myFontStyle : stage.getUiManager().fontStyles.getSmallStyle();
            myText = new TextField(style);
            myText.setMaxLines(3);
            addChild(myText);
        }
        update();
        invalidate();
    }

    public void setFontStyle(FontStyle value) {
        myFontStyle = value;
        if (myText != null) {
            myText.style = value;
            invalidate();
        }
    }

    /**
     * The text wraps to the given width; without one the panel is as wide as its text.
     */
    @Override
    public void setWidth(float value) {
        if (myTextWidth == value) return;
        myTextWidth = value;
        invalidate();
    }

    protected void setText(String value) {
        if (value == null ? myValue == null : value.equals(myValue)) return;
        myValue = value;
        setVisible(value != null);
        invalidate();
    }

    public String getText() {
        return myValue;
    }

    @Override
    protected void doLayout() {
        if (myText == null) return;
        myText.setMaxWidth(myTextWidth);
        myText.setText(myValue == null ? "" : myValue);
        float width = Float.isNaN(myTextWidth) ? myText.getWidth() : myTextWidth;
        setSizeInternal(width, myText.getHeight(), true);
    }
}
