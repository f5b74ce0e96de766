/*
 * Landscape part that shows the new year tree only while the new year monitor wants garlands
 * shown. It re-evaluates its content on garland visibility changes and on day or full stage
 * changes. Each created symbol is wrapped in a NewyearTree, which is disposed before that content
 * is removed.
 */
package yo.lib.gl.effects.newyearTree;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gl.spritetree.SpriteTree;

import yo.lib.gl.stage.landscape.parts.SpriteTreePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class NewyearTreePart extends SpriteTreePart {
	private NewyearTree myTree;
	private EventListener<Event> onGarlandsVisibleChange = (e) -> {
		this.updateContent();
	};

	public NewyearTreePart(float distance, String name1, String name2) {
		super("stage/newyearTree", name1, name2);
		// The distance is forwarded to each tree as it is created.
		this.myDistance = distance;
	}

	@Override
	protected void doAttach() {
		super.doAttach();
		// Paired with the removal in doDetach, which runs before the base detach.
		this.stageModel.newYearMonitor.onGarlandsVisibleChange.add(this.onGarlandsVisibleChange);
	}

	@Override
	protected void doDetach() {
		this.stageModel.newYearMonitor.onGarlandsVisibleChange.remove(this.onGarlandsVisibleChange);
		super.doDetach();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if(delta.all || delta.day) {
			this.updateContent();
		}

	}

	@Override
	protected void doPlay(boolean isPlay) {
		// Play can change before any content exists; nothing is forwarded then, and
		// doCreateContent syncs the state later.
		if(this.myTree == null) {
			return;
		}

		this.myTree.setPlay(isPlay);
	}

	@Override
	protected boolean doNeedContent() {
		return this.getStageModel().newYearMonitor.toShowGarlands();
	}

	@Override
	protected DisplayObjectContainer doCreateContent(SpriteTree textures) {
		textures.getTexture().filtering = 2;
		DisplayObjectContainer c = (DisplayObjectContainer)textures.createDisplayObject("NewyearTreeSymbol");
		// If the symbol is missing, no tree is made and null is returned.
		if(c == null) {
			return null;
		} else {
			this.myTree = new NewyearTree(this.getLandscapeView(), c);
			c.setScaleX(this.scale);
			c.setScaleY(this.scale);
			// Copies the part's distance and play state so a freshly created tree matches the
			// part.
			this.myTree.distance = this.myDistance;
			this.myTree.setPlay(this.isPlay());
			return c;
		}
	}

	@Override
	protected void doBeforeRemoveContent() {
		this.myTree.dispose();
		this.myTree = null;
	}

	@Override
	protected void doAfterAddContent() {
	}
}
