package yo.host.ui.landscape;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;

/**
 * Where the user's landscapes live: a folder in shared storage the user granted (Android 10+),
 * else the app's own files folder.
 */
public class LandscapeStorage {
	private static final String PREFS = "landscape_storage";
	private static final String KEY_TREE_URI = "tree_uri";

	private final Context myContext;

	public LandscapeStorage(Context context) {
		myContext = context.getApplicationContext();
	}

	/**
	 * Shared storage is offered from Android 10 on.
	 */
	public boolean isAvailable() {
		return Build.VERSION.SDK_INT >= 29;
	}

	public boolean isAccessGranted() {
		Uri tree = getTreeUri();
		if (tree == null) {
			return false;
		}
		DocumentFile root = DocumentFile.fromTreeUri(myContext, tree);
		return root != null && root.canWrite();
	}

	public Uri getTreeUri() {
		String s = getPrefs().getString(KEY_TREE_URI, null);
		return s == null ? null : Uri.parse(s);
	}

	public void setTreeUri(Uri uri) {
		getPrefs().edit().putString(KEY_TREE_URI, uri == null ? null : uri.toString()).apply();
	}

	/**
	 * A folder of the storage, made when missing; null when it can not be made or access is not
	 * granted (the landscapes then stay in the app's own files, which LandscapeFiles lists).
	 */
	public DocumentFile getDirectory(String name) {
		if (isAccessGranted()) {
			DocumentFile root = DocumentFile.fromTreeUri(myContext, getTreeUri());
			DocumentFile dir = root.findFile(name);
			if (dir == null) {
				dir = root.createDirectory(name);
			}
			return dir;
		}
		return null;
	}

	/**
	 * The folder inside the app's own files.
	 */
	public File getLocalDirectory(String name) {
		File dir = new File(new File(myContext.getFilesDir(), "landscapes"), name);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	private SharedPreferences getPrefs() {
		return myContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
