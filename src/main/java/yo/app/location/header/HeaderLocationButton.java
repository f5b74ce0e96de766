/*
 * Shows a location header as either one hint line or a title with an optional subtitle, next to an
 * optional geo-location icon and an optional search icon. The setters only store strings and
 * invalidate. doContentLayout then does the work: it takes the text width from the button width
 * minus padding and icons, places the geo icon, fills the text fields (cutting text with "..."
 * when a subtitle is shown), sets vertical positions and pins the search icon to the far edge. The
 * text fields are created in doStageAdded, so layout and applyColors need the button to be on a
 * stage first. In right-to-left mode x is mirrored and runs to the left as negative values.
 */
package yo.app.location.header;

import rs.lib.Logger;
import rs.lib.display.Image;
import rs.lib.display.text.TextField;
import rs.lib.gl.ui.Button;
import rs.lib.gl.ui.FontStyles;
import rs.lib.gl.ui.UiManager;
import rs.lib.locale.Platform;
import rs.lib.util.Utils;

public class HeaderLocationButton extends Button {
    public Image geoLocationIcon;
    public Image searchIcon;

    private TextField titleField;
    private TextField subtitleField;
    private String title;
    private String subtitle;
    private String hintText;
    /**
     * Stays NaN until the first layout with a non-zero width sets it to the space left for text.
     */
    public float maxWidth = Float.NaN;
    private final LocationContext locationContext;

    public HeaderLocationButton(LocationContext container) {
        super(null);
        locationContext = container;
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // The null check creates the fields only once, even if the button is removed from the
        // stage and added again.
        if (this.titleField == null) {
            FontStyles assets = this.stage.getUiManager().fontStyles;
            this.titleField = new TextField(assets.getTitleStyle());
            addChild(this.titleField);
            this.subtitleField = new TextField(assets.getSmallStyle());
            addChild(this.subtitleField);
            // Hidden until layout decides that a subtitle exists.
            this.subtitleField.setVisible(false);
        }
    }

    @Override
    protected void doContentLayout() {
        // Layout is skipped until the button has a width, so maxWidth is never computed from a
        // zero width.
        if(getWidth() == 0) return;
        float w;
        float x;
        float y;
        boolean isRTl = Platform.isRtl;
        final float density = stage.getUiManager().density;
        float gap = 8f * density;

        // Example with density 2, width 300, paddingLeft 36, a 48-wide search icon and a visible
        // 20-wide geo icon: 300 - 36 - (48 + 2*24) - (20 + 16) = 132.
        w = getWidth() - paddingLeft;
        float searchGap = 12f * density;
        if (this.searchIcon != null) {
            w -=  this.searchIcon.getWidth() + 2 * searchGap;
        }

        if (this.geoLocationIcon.isVisible()) {
            w -= this.geoLocationIcon.getWidth() + gap;
        }

        this.maxWidth = w;
        // Report a suspiciously small text width
        if(this.maxWidth < 10) {
            String message = "maxWidth=" + maxWidth + ", getIconWidth()=" + getWidth() + ", gap=" + gap +
                ", searchIcon=" + (searchIcon != null ? searchIcon.getWidth() : "null") +
                ", geoLocationIcon=" + (geoLocationIcon != null ? geoLocationIcon.getWidth() : "null, paddingLeft=" + paddingLeft);
            Logger.logAnalyticsEvent("HeaderLocationButton.maxWidth is small", message);
        }
        x = paddingLeft;
        // In right-to-left mode layout starts at -paddingLeft and moves leftward.
        if(isRTl) {
            x = -paddingLeft;
        }

        y = getHeight() / 2;
        Image geoIcon = this.geoLocationIcon;

        if (geoIcon.isVisible()) {
            if(isRTl) {
                // In right-to-left mode the icon's x is its left edge, so its width is subtracted
                // before it is placed.
                x -= geoIcon.getWidth();
            }
            geoIcon.setX(x);
            if(isRTl) {
                x -= gap;
            }
            else {
                x += geoIcon.getWidth() + gap;
            }
        }

        titleField.setMaxLines(2);

        // A hint takes priority: it is shown alone and may wrap to two lines, and the subtitle is
        // hidden.
        if(hintText != null) {
            titleField.setMaxWidth(w);
            titleField.setText(hintText);
            subtitleField.setVisible(false);
        }
        else {
            boolean isSubtitleVisible = subtitle != null;
            subtitleField.setVisible(isSubtitleVisible);
            if (isSubtitleVisible) {
                // With a subtitle, each line is cut to one line with "..." by wrapTextToField,
                // rather than wrapped by the field's max width.
                wrapTextToField(titleField, title, maxWidth);
                wrapTextToField(subtitleField, subtitle, maxWidth);
            } else {
                titleField.setMaxWidth(w);
                titleField.setText(title);
            }
        }

        if(isRTl) {
            // In right-to-left mode the title's right edge sits at x.
            x -= titleField.getTextWidth();
        }
        titleField.setX(x);


        if (subtitleField.isVisible()) {
            // In the two-line layout the title is top-aligned at gap and the subtitle starts 4dp
            // below the title's text height.
            titleField.setY(gap);
            float subtitleY = gap + titleField.getTextHeight() + 4 * density;
            subtitleField.setY(subtitleY);
            subtitleField.setX(x);

            Image icon = geoLocationIcon;
            if (icon.isVisible()) {
                icon.setY(titleField.getY() + titleField.getTextHeight() / 2 - icon.getHeight() / 2);
            }
        }
        else {
            // A single title block is centred vertically in the button.
            titleField.setY(y - titleField.getTextHeight() / 2);
        }

        if(this.geoLocationIcon != null) {
            // The geo icon is centred on half the title's first baseline, which sets its final y
            // in both layouts.
            int firstBaseline = titleField.getTextLayout().getFirstBaseline();
            this.geoLocationIcon.setY(titleField.getY() + firstBaseline/2 - this.geoLocationIcon.getHeight() / 2);
        }

        Image searchIcon = this.searchIcon;
        if (searchIcon != null) {
            // The search icon is pinned searchGap in from the far edge, mirrored in right-to-left
            // mode.
            x = getWidth() - searchIcon.getWidth() - searchGap;
            if(isRTl) {
                x = -getWidth() + searchGap;
            }
            searchIcon.setX(x);
            searchIcon.setY(y - searchIcon.getHeight() / 2);
        }
    }

    public void setTitle(String title) {
        // An unchanged value returns early, so no relayout is triggered.
        if (Utils.equal(this.title, title)) return;
        this.title = title;
        // A non-null title clears any hint, so layout shows the title instead.
        if(title != null) {
            this.hintText = null;
        }
        invalidate();
    }

    public void setSubtitle(String subtitle) {
        if (Utils.equal(this.subtitle, subtitle)) return;
        this.subtitle = subtitle;
        invalidate();
    }

    public void setHintText(String hintText) {
        if (Utils.equal(this.hintText, hintText)) return;
        this.hintText = hintText;
        // A non-null hint clears both title and subtitle, so the two modes never mix.
        if(hintText != null) {
            this.title = null;
            this.subtitle = null;
        }
        invalidate();
    }

    /**
     * Measures the full text on one line and keeps it if it fits. Otherwise it drops one trailing
     * character at a time and appends "...", stopping at the first candidate that fits; for
     * example "Springfield" tries "Springfiel...", then "Springfie...", and so on.
     */
    private void wrapTextToField(TextField textField, String text, float maxWidth) {
        if(Float.isNaN(maxWidth)) {
            Logger.analyticsAssert("HeaderLocationButton.wrapTextToField(), maxWidth is not NaN.");
            return;
        }
        // NaN turns off the field's own wrapping, so getTextWidth measures a single line.
        textField.setMaxWidth(Float.NaN);
        textField.setText(text);
        if(text == null) {
            Logger.analyticsAssert("text is null");
            return;
        }
        if(textField.getTextWidth() <= maxWidth) return;
        int iterationCount;
        iterationCount = 0;
        String text2 = text;
        while (iterationCount < 200 && text2.length() != 0) {
            text2 = text2.substring(0, text2.length() - 1);
            textField.setText(text2 + "...");
            if (textField.getTextWidth() <= maxWidth) {
                break;
            }
            iterationCount++;
        }
        // When the 200-step cap is reached, the text left in the field may still be wider than
        // maxWidth.
        if (iterationCount == 200) Logger.analyticsAssert("HeaderLocationButton.wrapTextToField(), too many iterations.");
    }

    /**
     * Applies the theme's "color" and "alpha" to both text fields; the fields must already exist,
     * which doStageAdded ensures.
     */
    public void applyColors() {
        UiManager tree = this.stage.getUiManager();
        int color = tree.getInt("color");
        float alpha = tree.getFloat("alpha");
        this.titleField.setColor(color);
        this.titleField.setAlpha(alpha);
        this.subtitleField.setColor(color);
        this.subtitleField.setAlpha(alpha);
    }
}
