/*
 * Runs as a worker task that copies each landscape file from the app's "my" folder into the
 * granted document folder. A file is deleted after its copy, and its old local id is recorded
 * against the new document URI. The task result is the number of files moved. doFinish then checks
 * the current locations and rewrites and applies any landscape id found in that map. isRequired
 * says whether a run would find anything to move.
 */
package yo.host.storage;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.AppException;
import rs.lib.RsSystemContext;
import rs.lib.task.TaskEvent;
import rs.lib.task.WorkerTask;
import yo.host.HostApp;
import yo.host.ui.landscape.LandscapeStorage;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.skyeraser.core.LandscapeFiles;

/**
 * Moves the user's landscapes from the app's files into the granted shared-storage folder.
 * A file is deleted only after its copy is written.
 */
public class StorageMigrationTask extends WorkerTask<Integer> {
	private final Context myContext;
	private final LandscapeStorage myStorage;
	/**
	 * Old local landscape id to new document URI string; filled in doRun and read in doFinish.
	 */
	private final Map<String, String> myMovedIds = new HashMap<>();

	public StorageMigrationTask() {
		this(RsSystemContext.geti().getContext(), HostApp.getInstance().getModel().getLandscapeStorage());
	}

	public StorageMigrationTask(Context context, LandscapeStorage storage) {
		myContext = context;
		myStorage = storage;
		setName("StorageMigrationTask");
	}

	/**
	 * Access is granted and landscapes still lie in the app's files.
	 */
	public static boolean isRequired(Context context) {
		LandscapeStorage storage = HostApp.getInstance().getModel().getLandscapeStorage();
		if (!storage.isAccessGranted()) {
			return false;
		}
		// True only when access is granted and at least one file is listed.
		return !LandscapeFiles.listFiles(new File(new LandscapeFiles(context).getPath(LandscapeFiles.DIR_MY))).isEmpty();
	}

	@Override
	protected void doRun() {
		List<File> files = LandscapeFiles.listFiles(new File(new LandscapeFiles(myContext).getPath(LandscapeFiles.DIR_MY)));
		DocumentFile dir = myStorage.getDirectory("my");
		if (dir == null) {
			// Nothing is copied or deleted, and no result is set.
			myThreadError = new AppException("Storage folder not available");
			return;
		}
		int moved = 0;
		for (File f : files) {
			try {
				DocumentFile existing = dir.findFile(f.getName());
				// A document of the same name is removed first, so the new document takes that
				// name rather than sitting beside the old one.
				if (existing != null) {
					existing.delete();
				}
				DocumentFile target = dir.createFile("application/octet-stream", f.getName());
				if (target == null) {
					// A document that can't be created is skipped: the source file stays and is
					// not counted.
					continue;
				}
				// Both streams are closed by the try before the source file is deleted.
				try (InputStream in = new FileInputStream(f); OutputStream out = myContext.getContentResolver().openOutputStream(target.getUri())) {
					byte[] buffer = new byte[16384];
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				}
				f.delete();
				myMovedIds.put(LandscapeInfo.buildLocalLandscapeId(f), target.getUri().toString());
				moved++;
			} catch (IOException | SecurityException e) {
				// The error is recorded and the loop goes on; a later error replaces it, and the
				// count of files already moved is still set as the result.
				myThreadError = new AppException("Landscape migration failed: " + e.getMessage());
			}
		}
		setResult(moved);
	}

	// on the thread that started the task: the places showing a moved landscape show its new document
	@Override
	protected void doFinish(TaskEvent event) {
		// Walks a copy of the values, not the live collection.
		for (LocationInfo info : new ArrayList<>(LocationInfoCollection.geti().getMap().values())) {
			String to = myMovedIds.get(info.getLandscapeId());
			if (to != null) {
				info.setLandscapeId(to);
				info.apply();
			}
		}
	}
}
