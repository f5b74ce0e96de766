package rs.lib.android.storage;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class StorageUtil {
	/**
	 * The app's directory on external storage, or the internal files directory when external
	 * storage is not mounted.
	 */
	public static File getStorageDir(Context context) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			File dir = context.getExternalFilesDir(null);
			if (dir != null) return dir;
		}
		return context.getFilesDir();
	}
}
