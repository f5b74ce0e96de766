/*
 * Deletes the cache folder of a remote landscape, the same folder the manifest loader writes to.
 * deleteTree walks the folder depth first, and any failed delete ends the task with an error.
 */
package yo.lib.gl.stage.landscape;

import java.io.File;

import rs.lib.AppException;
import rs.lib.task.Task;

import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.model.server.LandscapeServer;

/**
 * Deletes the cached files of a remote landscape, so they are downloaded again.
 */
public class RemoveLandscapeFilesTask extends Task {
	private final String myLandscapeId;

	public RemoveLandscapeFilesTask(String landscapeId) {
		myLandscapeId = landscapeId;
		setName("RemoveLandscapeFilesTask, id=" + landscapeId);
	}

	@Override
	protected void doStart() {
		File dir = LandscapeServer.resolveFile("landscape/" + PhotoLandscape.parseShortId(myLandscapeId));
		if (!deleteTree(dir)) {
			errorFinish(new AppException("error", "landscape files not removed, dir=" + dir));
			return;
		}
		done();
	}

	private static boolean deleteTree(File file) {
		// A folder that is already gone counts as removed.
		if (!file.exists()) return true;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				// The walk stops at the first failure, so some files may remain.
				if (!deleteTree(child)) return false;
			}
		}
		// Children go first because File.delete fails on a non-empty folder.
		return file.delete();
	}
}
