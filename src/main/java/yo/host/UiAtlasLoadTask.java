package yo.host;

import rs.lib.DeviceMetrics;
import rs.lib.DpiUtil;
import rs.lib.display.Renderer;
import rs.lib.gl.spritetree.SpriteTree;
import rs.lib.gl.spritetree.SpriteTreeLoadTask;
import rs.lib.task.CompositeTask;

/**
 * Loads the UI sprite tree ("ui", in the folder of the device's dpi) together with the extra
 * atlases added to it. The caller takes the tree and then releases the task, which leaves the
 * tree alive.
 */
public class UiAtlasLoadTask extends CompositeTask {
	public final int dpiId;

	private final AtlasTask myAtlasTask;

	private static class AtlasTask extends SpriteTreeLoadTask {
		AtlasTask(Renderer renderer, String path) {
			super(renderer, path);
		}

		void detach() {
			client = null;
		}
	}

	public UiAtlasLoadTask(Renderer renderer) {
		dpiId = DeviceMetrics.uiDpiId;
		myAtlasTask = new AtlasTask(renderer, DpiUtil.dirNames[dpiId] + "/ui");
		add(myAtlasTask);
	}

	public SpriteTreeLoadTask getAtlasTask() {
		return myAtlasTask;
	}

	public SpriteTree getSpriteTree() {
		return myAtlasTask.getSpriteTree();
	}

	/**
	 * Disposes the loaders; the sprite tree stays with whoever took it.
	 */
	public void release() {
		myAtlasTask.detach();
		dispose();
	}
}
