package yo.skyeraser.util;

import java.io.File;

public class FileUtil {
	/**
	 * Deletes a directory with all it holds. True when nothing of it is left.
	 */
	public static boolean deleteDirectory(File dir) {
		if (dir == null || !dir.exists()) {
			return true;
		}
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					deleteDirectory(file);
				} else {
					file.delete();
				}
			}
		}
		return dir.delete();
	}
}
