/*
 * Writes the location title on a water tower and tints the tower, the label and any snow with the
 * scene light. On attach it finds the body and snow children and adds a text label, which detach
 * removes. A full stage model change rebuilds the label, while a light-only change just re-tints.
 * The title is split into at most two lines, scaled from its widest line, and centred on a fixed
 * point of the image.
 */
package yo.lib.gl.landscape;

import java.util.ArrayList;

import rs.lib.color.ColorTransforms;
import rs.lib.display.DisplayObject;
import rs.lib.display.text.FontStyle;
import rs.lib.display.text.TextLabel;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.garland.GarlandPart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class WaterTowerPart extends LandscapePart {
    private TextLabel label;
    private DisplayObject body;
    private DisplayObject snow;
    /**
     * This buffer is filled by each findColorTransform call in updateColors before it is applied.
     */
    private float[] myColorTransform = ColorTransforms.create();

    public WaterTowerPart() {
        super("waterTower");
        GarlandPart t = new GarlandPart("garland");
        t.setDistance(1200.0f);
        t.setStyle(4);
        t.frameFraction = 0.5f;
        add(t);
    }

    @Override
    protected void doAttach() {
        // snow may be null; updateColors checks for it before use.
        body = getContentContainer().getChildByName("body");
        snow = getContentContainer().getChildByName("snow");
        FontStyle fontStyle = getYoStage().mediumFontStyle;

        this.label = new TextLabel(fontStyle);
        this.label.name = "label";
        label.setColor(0);
        label.setAlign(1);
        getContentContainer().addChild(label);
        // updateLabel ends by applying colors, so body has to be looked up before this call.
        updateLabel();
    }

    @Override
    protected void doDetach() {
        getContentContainer().removeChild(label);
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        if (delta.all) {
            updateLabel();
        } else if (delta.light) {
            updateColors();
        }
    }

    private void updateLabel() {
        String text = stageModel.getLocation().getInfo().formatTitle();
        // A null title becomes an empty string, which leads to a single empty line.
        if (text == null) {
            text = "";
        }
        int targetWidth = 62;

        label.setText(text);
        float size = label.style.size;
        float scale = getVectorScale();
        float textHeight = 12 * scale;
        // This scale makes the style's font 12 scaled units tall. For example, a size of 24 with a
        // vector scale of 2 gives 24 / 24 = 1.
        float initialScale = textHeight / size;

        label.setText(text);
        label.setScaleX(initialScale);
        label.setScaleY(initialScale);
        // This is the width of the unsplit title at initialScale, which is used only when the
        // title has no space or hyphen.
        int initialLineRealTextWidth = (int) (label.getTextWidth() * initialScale);

        // split the title in two lines at a space, a hyphen or, when too wide, in the middle
        ArrayList<String> lines = new ArrayList<>();
        int i = text.indexOf(" ");
        if (i != -1) {
            // Only the first space splits the title, so for "A B C" the second line is "B C".
            lines.add(text.substring(0, i));
            lines.add(text.substring(i + 1));
        } else {
            i = text.indexOf("-");
            if (i != -1) {
                // The hyphen stays on the first line, so "Saint-Denis" becomes "Saint-" and
                // "Denis".
                lines.add(text.substring(0, i + 1));
                lines.add(text.substring(i + 1));
            } else {
                boolean shouldSplit = initialLineRealTextWidth * initialScale > targetWidth * scale;
                if (shouldSplit) {
                    // The title is halved at length / 2 rounded down, so "Atlanta" becomes "Atl"
                    // and "anta".
                    int middle = (int) (((float) text.length()) / 2.0f);
                    String first = text.substring(0, middle);
                    String second = text.substring(middle);
                    lines.add(first);
                    lines.add(second);
                } else {
                    lines.add(text);
                }
            }
        }

        int linesCount = lines.size();
        String processedText = "";
        int realTextWidth = 0;
        // The lines are joined with newlines, and each line is measured at initialScale so that
        // realTextWidth ends up holding the widest one.
        for (int i2 = 0; i2 < linesCount; i2++) {
            if (i2 != 0) {
                processedText = processedText + "\n";
            }
            String line = lines.get(i2);
            label.setText(line);
            int lineWidth = (int) (label.getTextWidth() * initialScale);
            if (lineWidth > realTextWidth) {
                realTextWidth = lineWidth;
            }
            processedText = processedText + line;
        }
        // the wider the widest line, the smaller the font
        int fontSize = 14;
        // Above 36, 50 and 60 scaled units the size drops to 12, 10 and 8. For example, with a
        // scale of 1 a widest line of 55 gives 10.
        if (realTextWidth > 36.0f * scale) {
            fontSize = 12;
        }
        if (realTextWidth > 50.0f * scale) {
            fontSize = 10;
        }
        if (realTextWidth > 60.0f * scale) {
            fontSize = 8;
        } else if (realTextWidth > scale * 120.0f) {
            fontSize = 4;
        }
        // fontSize is applied relative to 14. For example, with an initialScale of 1 and a
        // fontSize of 10, k is about 0.714.
        float k = initialScale * fontSize / 14.0f;
        label.setScaleX(k);
        label.setScaleY(k);
        // The label is centred on 40 and 43 in vector units by placing its top-left corner half
        // its scaled width to the left and half its scaled height above.
        float cx = 40.0f * getVectorScale();
        float cy = 43.0f * getVectorScale();

        label.setText(processedText);
        label.setX(cx - ((label.getTextWidth() * k) / 2.0f));
        label.setY(cy - ((label.getTextHeight() * k) / 2.0f));
        updateColors();
    }

    private void updateColors() {
        // Uses the light transform for distance 1200, the same distance as the garland.
        stageModel.findColorTransform(myColorTransform, 1200.0f);
        body.setColorTransform(myColorTransform);

        stageModel.findColorTransform(myColorTransform, 1200.0f);
        float[] colorTransform = label.requestColorTransform();
        // The label colour is set to 0 and then combined with the light transform, so the text
        // darkens and brightens with the scene.
        ColorTransforms.setColor(colorTransform, 0);
        ColorTransforms.concat(colorTransform, myColorTransform);
        label.applyColorTransform();
        // The label is drawn at 40 percent opacity over the body.
        label.setAlpha(0.4f);

        if (snow != null) {
            // Snow uses its own "snow" transform at the same distance.
            stageModel.findColorTransform(myColorTransform, 1200.0f, "snow");
            snow.setColorTransform(myColorTransform);
        }
    }
}
