package rs.lib.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtils {

	/**
	 * Copies the named files from baseDir into targetDir (made if missing); true only if every file
	 * was copied. Copying goes on past a failed file.
	 */
	public static boolean copyFiles(File baseDir, File targetDir, String[] fileNames) {
		if (!targetDir.isDirectory() && !targetDir.mkdirs()) {
			return false;
		}
		boolean result = true;
		for (String name : fileNames) {
			try {
				copyFile(new File(baseDir, name), new File(targetDir, name));
			} catch (IOException e) {
				result = false;
			}
		}
		return result;
	}

	private static void copyFile(File source, File target) throws IOException {
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[16 * 1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		}
	}

	public static String readFileToString(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
