package yo.host.ui.landscape;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.RsSystemContext;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.skyeraser.core.LandscapeFiles;
import yo.skyeraser.thumb.LandscapeDirectoryReader;

/**
 * The user's landscapes that lie in the app's external files folder ("landscapes"), put there
 * from outside the app: pending while that folder holds landscape files; load reads their
 * manifests, by id.
 */
public class LandscapeLoadResult {
	public static final String DIR_NAME = "landscapes";

	private final Map<String, LandscapeInfo> myInfos = new HashMap<>();

	public LandscapeLoadResult() {
	}

	public boolean isPending() {
		File dir = getDirectory(RsSystemContext.geti().getContext());
		return dir != null && !LandscapeFiles.listFiles(dir).isEmpty();
	}

	/**
	 * False when the folder can not be read or a file in it is not a landscape.
	 */
	public boolean load(Context context) {
		myInfos.clear();
		File dir = getDirectory(context);
		if (dir == null) {
			return false;
		}
		List<File> files = LandscapeFiles.listFiles(dir);
		List<LandscapeInfo> infos = new LandscapeDirectoryReader().read(dir);
		for (LandscapeInfo info : infos) {
			myInfos.put(info.getId(), info);
		}
		return infos.size() == files.size();
	}

	public Map<String, LandscapeInfo> getInfos() {
		return myInfos;
	}

	public static File getDirectory(Context context) {
		return context == null ? null : context.getExternalFilesDir(DIR_NAME);
	}
}
