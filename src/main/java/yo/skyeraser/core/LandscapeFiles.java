/*
 * Maps each folder type to a path under the app's files or cache folder, and names landscape files
 * inside those folders. File names come from a landscape's manifest name or id, with unsafe
 * characters replaced and the landscape suffix added. makeUniqueName probes those names on disk
 * until one is free. prepareEntry and writeSource each read an InputStreamSource in full: the
 * first sets a STORED zip entry's size and CRC, and the second later writes the same bytes after
 * the entry is put. getDisplayName turns a picked URI into a name without its extension.
 */
package yo.skyeraser.core;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.skyeraser.core.stream.InputStreamSource;

/**
 * The folders of the landscape files: the user's own landscapes, the thumbnails, the imported
 * ones and a temp folder, all under the app's files.
 */
public class LandscapeFiles {
	/**
	 * The type codes accepted by getPath and getDirPath; any other value throws.
	 */
	public static final int DIR_MY = 1;
	public static final int DIR_CACHE = 2;
	public static final int DIR_THUMB = 3;
	public static final int DIR_IMPORTED = 4;
	public static final int DIR_TEMP = 5;

	public interface CompletionListener {
		void onComplete();
	}

	private final Context myContext;

	public LandscapeFiles(Context context) {
		// Holding the application context keeps an activity passed in from being held by this
		// object.
		myContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public LandscapeFiles(Activity activity) {
		this((Context) activity);
	}

	public String getCacheRoot() {
		return new File(myContext.getCacheDir(), "landscapes").getAbsolutePath();
	}

	/**
	 * Only builds the path; unlike getDirPath, it never creates the folder.
	 */
	public String getPath(int type) {
		switch (type) {
			case DIR_MY:
				return new File(getRoot(), "my").getAbsolutePath();
			case DIR_CACHE:
				return getCacheRoot();
			case DIR_THUMB:
				return new File(getCacheRoot(), "thumb").getAbsolutePath();
			case DIR_IMPORTED:
				return new File(getRoot(), "imported").getAbsolutePath();
			case DIR_TEMP:
				return new File(getCacheRoot(), "temp").getAbsolutePath();
		}
		throw new IllegalArgumentException("Unknown directory type " + type);
	}

	/**
	 * The folder path, the folder made when missing.
	 */
	public String getDirPath(int type) {
		String path = getPath(type);
		new File(path).mkdirs();
		return path;
	}

	public String getDirectoryPath(int type) {
		return getDirPath(type);
	}

	public File getFile(LandscapeInfo info, int type) {
		return new File(getPath(type), getFileName(info));
	}

	public File getFileById(String landscapeId, int type) {
		return new File(getPath(type), fileNameOf(landscapeId));
	}

	/**
	 * The file the landscape was loaded from, else its place among the user's landscapes.
	 */
	public File getLandscapeFile(LandscapeInfo info) {
		String path = info.getLocalPath();
		if (path != null) {
			// Removes the file scheme prefix wherever it appears, so a stored URI-style path
			// becomes a plain file path.
			return new File(path.replace(LandscapeInfo.FILE_SCHEME_PREFIX, ""));
		}
		String id = info.getId();
		if (id.startsWith(LandscapeInfo.FILE_SCHEME_PREFIX)) {
			return new File(id.substring(LandscapeInfo.FILE_SCHEME_PREFIX.length()));
		}
		return getFile(info, DIR_MY);
	}

	public File getThumbnailFile(LandscapeInfo info) {
		// The thumbnail is named after the landscape's own file name plus the suffix, so one file
		// has exactly one thumbnail.
		return new File(getPath(DIR_THUMB), getLandscapeFile(info).getName() + LandscapeInfo.THUMBNAIL_FILE_SUFFIX);
	}

	/**
	 * The name, else the name with the first free number from start on, among the user's
	 * landscapes.
	 */
	public String makeUniqueName(String name, int start) {
		return makeUniqueName(name, start, DIR_MY);
	}

	public String makeUniqueName(String name, int start, int type) {
		File dir = new File(getPath(type));
		String result = name;
		int i = start;
		// The bare name is always tried first, whatever start is; after that, numbering begins at
		// start + 1. For example, with start 1 and "Lake" taken, the result is "Lake 2".
		while (new File(dir, fileNameOf(result)).exists()) {
			i++;
			result = name + " " + i;
		}
		return result;
	}

	/**
	 * A STORED entry must know its size and CRC before it is written.
	 */
	public void prepareEntry(InputStreamSource source, ZipEntry entry) throws IOException {
		CRC32 crc = new CRC32();
		long size = 0;
		byte[] buffer = new byte[16384];
		// Reads the whole source once only to measure it, so the source must be able to open a new
		// stream for writeSource.
		try (InputStream in = source.openStream()) {
			int n;
			while ((n = in.read(buffer)) != -1) {
				crc.update(buffer, 0, n);
				size += n;
			}
		}
		entry.setMethod(ZipEntry.STORED);
		entry.setSize(size);
		// A STORED entry is not compressed, so its compressed size equals its size.
		entry.setCompressedSize(size);
		entry.setCrc(crc.getValue());
	}

	public void writeSource(ZipOutputStream out, InputStreamSource source) throws IOException {
		byte[] buffer = new byte[16384];
		// The source must yield the same bytes prepareEntry measured; ZipOutputStream checks a
		// STORED entry's size and CRC when the entry is closed.
		try (InputStream in = source.openStream()) {
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		}
	}

	private File getRoot() {
		return new File(myContext.getFilesDir(), "landscapes");
	}

	/**
	 * The landscape files of a folder, none when it is missing.
	 */
	public static List<File> listFiles(File dir) {
		List<File> result = new ArrayList<>();
		File[] files = dir.listFiles();
		// listFiles returns null when the folder is missing or can't be read, so that case gives
		// an empty list.
		if (files == null) {
			return result;
		}
		for (File f : files) {
			if (f.isFile() && f.getName().endsWith(LandscapeInfo.FILE_NAME_SUFFIX)) {
				result.add(f);
			}
		}
		return result;
	}

	public static String getFileName(LandscapeInfo info) {
		// The manifest name wins; the id is used when there is no manifest or its name is null.
		String name = info.hasManifest() && info.getManifest().getName() != null ? info.getManifest().getName() : info.getId();
		return fileNameOf(name);
	}

	public static String fileNameOf(String name) {
		// Only the last path segment is kept, so an id such as "a/b" becomes "b".
		int i = name.lastIndexOf('/');
		if (i != -1) {
			name = name.substring(i + 1);
		}
		// Characters that are not allowed or are awkward in file names become "_"; for example,
		// "x:y?" becomes "x_y_".
		name = name.replaceAll("[\\\\/:*?\"<>|#%]", "_");
		// The suffix is added only when it is missing, so applying this twice gives the same name.
		return name.endsWith(LandscapeInfo.FILE_NAME_SUFFIX) ? name : name + LandscapeInfo.FILE_NAME_SUFFIX;
	}

	/**
	 * The name the content is shown under, without its extension; the fallback when it has none.
	 */
	public static String getDisplayName(Activity activity, Uri uri, String fallback) {
		String name = null;
		if ("content".equals(uri.getScheme())) {
			// A content URI has no usable file name in its path, so the provider's display name
			// column is asked for instead.
			try (Cursor c = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
				if (c != null && c.moveToFirst()) {
					name = c.getString(0);
				}
			} catch (RuntimeException e) {
				// A provider failure counts as having no name, which leads to the fallback.
				name = null;
			}
		} else {
			name = uri.getLastPathSegment();
		}
		if (name == null || name.isEmpty()) {
			return fallback;
		}
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name that only starts with a dot whole; "photo.jpg" becomes "photo".
		return dot > 0 ? name.substring(0, dot) : name;
	}
}
