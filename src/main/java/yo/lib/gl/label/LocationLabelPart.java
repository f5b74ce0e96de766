/*
 * Shows the current location's formatted title as a text label in the part's content container,
 * scaled so the font renders at 18 vector units and centered horizontally on x = 403. The text and
 * position are rebuilt when the whole stage model changes or the moment's location changes.
 */
package yo.lib.gl.label;

import rs.lib.display.text.FontStyle;
import rs.lib.display.text.LabelMc;

import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class LocationLabelPart extends LandscapePart {

	private LabelMc label;

	@Override
	protected void doAttach() {
		FontStyle style = getYoStage().mediumFontStyle;
		label = new LabelMc(style);
		label.name = "label_mc";
		float size = style.size;
		// Divides the target height by the font size so any medium font renders 18 vector units
		// tall; for example, a 36-unit font at vector scale 1 gets scale 0.5.
		float scale = 18*getVectorScale()/size;
		label.setAlignment(1);
		label.setScaleX(scale);
		label.setScaleY(scale);
		getContentContainer().addChild(label);
		updateLabel();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
	    // Light-only changes do not touch the text or position; they go only to
	    // refreshLabelLayout.
	    if (delta.all || (delta.momentModelDelta != null && delta.momentModelDelta.location != null)) {
	        updateLabel();
        }
        else if (delta.light) {
	        refreshLabelLayout();
        }
	}

    private void updateLabel() {
        // Stage model changes can arrive before doAttach has created the label, so the update is
        // skipped until then.
        if (label == null) return;
        String title = stageModel.getLocation().getInfo().formatTitle();
        if (title == null) {
            title = "";
        }
        float scale = getVectorScale();

        label.setText(title);
        // Centered horizontally around x = 403 in vector units
        label.setX(403*scale - label.getTextWidth()*label.getScaleX()/2);
        // Puts the bottom edge of the scaled text at 70 vector units, whatever the title height.
        label.setY(70*scale-label.getTextHeight()*label.getScaleY());

        refreshLabelLayout();
    }

	private void refreshLabelLayout() {

	}

	@Override
	protected void doDispose() {
	}
}
