package yo.lib.gl.ui.inspector;

import java.util.ArrayList;

import rs.lib.display.text.TextField;
import rs.lib.gl.ui.Control;

/**
 * Weather details of the shown moment as rows of text under a crumb bar (the place and time).
 * Subclasses fill the rows (doFillRows).
 */
public abstract class Inspector extends Control {
	protected final ArrayList<String> myRows = new ArrayList<>();
	private boolean myIsCrumbBarVisible = true;
	private final ArrayList<TextField> myFields = new ArrayList<>();

	public void setCrumbBarVisible(boolean value) {
		if (myIsCrumbBarVisible == value) return;
		myIsCrumbBarVisible = value;
		invalidateAll();
	}

	public boolean isCrumbBarVisible() {
		return myIsCrumbBarVisible;
	}

	/**
	 * Rebuilds the rows from the model now.
	 */
	public void apply() {
		myRows.clear();
		doFillRows(myRows, myIsCrumbBarVisible);
		invalidateAll();
		validate();
	}

	public ArrayList<String> getRows() {
		return myRows;
	}

	protected abstract void doFillRows(ArrayList<String> rows, boolean withCrumbs);

	@Override
	protected void doLayout() {
		if (stage == null) return;
		while (myFields.size() < myRows.size()) {
			TextField field = new TextField(stage.getUiManager().fontStyles.getSmallStyle());
			myFields.add(field);
			addChild(field);
		}
		float y = 0;
		for (int i = 0; i < myFields.size(); i++) {
			TextField field = myFields.get(i);
			boolean used = i < myRows.size();
			field.setVisible(used);
			if (!used) continue;
			field.setText(myRows.get(i));
			field.setY(y);
			y += field.getHeight();
		}
		setSizeInternal(getWidth(), y, false);
	}
}
