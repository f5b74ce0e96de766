package rs.lib.gl.spritetree;

import rs.lib.display.Renderer;
import rs.lib.task.TaskEvent;

/**
 * Loads a sprite tree from path.png and path.bin; the tree stays with the task and is disposed
 * with it.
 */
public class SpriteTreeLoadTask extends SpriteTreeBaseTask implements SpriteTreeTask {
	/**
	 * Filtering of the atlas texture: 0 nearest, 1 linear, 2 mipmap.
	 */
	public int mode = 0;
	protected String myPath;
	protected boolean myIsAssets = true;
	private SpriteTreeDataTask myDataTask;

	public SpriteTreeLoadTask(Renderer renderer, String path) {
		this(renderer, path, true);
	}

	public SpriteTreeLoadTask(Renderer renderer, String path, boolean isAssets) {
		super(renderer);
		myPath = path;
		myIsAssets = isAssets;
		setName("SpriteTreeLoadTask, path=" + path);
	}

	/**
	 * For subclasses that bring their own loading.
	 */
	protected SpriteTreeLoadTask(Renderer renderer) {
		super(renderer);
	}

	@Override
	protected void doInit() {
		if (myPath == null) return;
		myDataTask = new SpriteTreeDataTask(renderer, myPath, myIsAssets);
		myDataTask.filtering = mode;
		myDataTask.onFinishCallback = this::onDataTaskFinish;
		add(myDataTask);
	}

	private void onDataTaskFinish(TaskEvent e) {
		if (myDataTask == null || !myDataTask.isSuccess()) return;
		client = myDataTask.getSpriteTree();
	}

	public SpriteTree getSpriteTree() {
		return client;
	}

	public String getPath() {
		return myPath;
	}
}
