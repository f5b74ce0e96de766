package yo.lib.gl.stage.landscape.parts;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Renderer;
import rs.lib.gl.spritetree.SpriteTree;
import rs.lib.gl.spritetree.SpriteTreeAssetsLoadTask;
import rs.lib.gl.spritetree.SpriteTreeLoadTask;
import rs.lib.task.Task;

import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * Part drawn from a sprite tree of its own (in the assets), loaded only while the part needs its
 * content, and released when it does not. Subclasses tell when the content is needed and build
 * it from the tree.
 */
public abstract class SpriteTreePart extends LandscapePart {
	public float scale = 1;

	private final String mySpriteTreePath;
	private SpriteTreeLoadTask myLoadTask;
	private SpriteTree mySpriteTree;
	private DisplayObjectContainer myContent;

	public SpriteTreePart(String spriteTreePath, String path, String anchor) {
		super(path, anchor);
		mySpriteTreePath = spriteTreePath;
	}

	@Override
	protected void doAttach() {
		updateContent();
	}

	@Override
	protected void doDetach() {
		removeContent();
		cancelLoad();
	}

	@Override
	protected void doDispose() {
		cancelLoad();
		if (mySpriteTree != null) {
			mySpriteTree.dispose();
			mySpriteTree = null;
		}
	}

	protected abstract boolean doNeedContent();

	protected abstract DisplayObjectContainer doCreateContent(SpriteTree spriteTree);

	protected void doAfterAddContent() {
	}

	protected void doBeforeRemoveContent() {
	}

	public DisplayObjectContainer getContent() {
		return myContent;
	}

	/**
	 * Adds or removes the content as the part needs it now; the sprite tree is loaded first when
	 * missing.
	 */
	protected void updateContent() {
		if (!myIsAttached) return;
		boolean need = doNeedContent();
		if (!need) {
			removeContent();
			return;
		}
		if (myContent != null) return;
		if (mySpriteTree == null) {
			requestSpriteTree();
			return;
		}
		DisplayObjectContainer content = doCreateContent(mySpriteTree);
		if (content == null) return;
		float vectorScale = getVectorScale();
		if (!Float.isNaN(vectorX)) content.setX(vectorX * vectorScale);
		if (!Float.isNaN(vectorY)) content.setY(vectorY * vectorScale);
		myContent = content;
		getContentContainer().addChild(content);
		doAfterAddContent();
	}

	private void removeContent() {
		if (myContent == null) return;
		doBeforeRemoveContent();
		if (myContent.parent != null) myContent.parent.removeChild(myContent);
		myContent.dispose();
		myContent = null;
	}

	private void requestSpriteTree() {
		if (myLoadTask != null) return;
		Renderer renderer = getYoStage().getRenderer();
		final SpriteTreeLoadTask task = new SpriteTreeAssetsLoadTask(renderer, mySpriteTreePath, true);
		myLoadTask = task;
		task.onFinishCallback = new Task.Callback() {
			@Override
			public void onFinish(rs.lib.task.TaskEvent e) {
				if (myLoadTask != task) return;
				myLoadTask = null;
				if (myIsDisposed || !task.isSuccess()) return;
				mySpriteTree = task.getSpriteTree();
				updateContent();
			}
		};
		task.start();
	}

	private void cancelLoad() {
		if (myLoadTask == null) return;
		SpriteTreeLoadTask task = myLoadTask;
		myLoadTask = null;
		if (task.isRunning()) task.cancel();
	}
}
