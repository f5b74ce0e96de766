package yo.host.ui.landscape;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import rs.lib.AppException;
import rs.lib.RsSystemContext;
import rs.lib.task.WorkerTask;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.skyeraser.core.LandscapeFiles;
import yo.skyeraser.core.stream.StreamOpener;

/**
 * Copies a landscape file (file or content URI) into the imported landscapes. The copy must be a
 * zip holding the landscape manifest. getLandscapeUri() is the file URI of the copy.
 */
public class LandscapeImportTask extends WorkerTask<Uri> {
	private final Uri myUri;
	private final Context myContext;

	public LandscapeImportTask(Uri uri) {
		this(RsSystemContext.geti().getContext(), uri);
	}

	public LandscapeImportTask(Context context, Uri uri) {
		myContext = context;
		myUri = uri;
		setName("LandscapeImportTask, uri=" + uri);
	}

	public Uri getLandscapeUri() {
		return getResult();
	}

	@Override
	protected void doRun() {
		LandscapeFiles files = new LandscapeFiles(myContext);
		File dir = new File(files.getDirPath(LandscapeFiles.DIR_IMPORTED));
		String name = LandscapeFiles.getDisplayName(null, myUri, "landscape");
		if ("content".equals(myUri.getScheme())) {
			name = displayName();
		}
		// named as makeUniqueName checks it: a character a file name can't hold would name another file
		File target = new File(dir, LandscapeFiles.fileNameOf(files.makeUniqueName(name, 1, LandscapeFiles.DIR_IMPORTED)));
		try {
			try (InputStream in = StreamOpener.openInputStream(myContext, myUri); OutputStream out = new FileOutputStream(target)) {
				byte[] buffer = new byte[16384];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
				}
			}
			if (!hasManifest(target)) {
				target.delete();
				myThreadError = new AppException("Not a landscape file: " + myUri);
				return;
			}
			// the local landscape id, its path unescaped: a second copy's name has a space ("landscape 2")
			setResult(Uri.parse(LandscapeInfo.buildLocalLandscapeId(target)));
		} catch (IOException | SecurityException e) {
			target.delete();
			myThreadError = new AppException("Landscape import failed: " + e.getMessage());
		}
	}

	private String displayName() {
		String name = null;
		try (android.database.Cursor c = myContext.getContentResolver().query(myUri, new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null)) {
			if (c != null && c.moveToFirst()) {
				name = c.getString(0);
			}
		} catch (RuntimeException e) {
			name = null;
		}
		if (name == null || name.isEmpty()) {
			return "landscape";
		}
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	static boolean hasManifest(File file) throws IOException {
		try (ZipInputStream zip = new ZipInputStream(new java.io.FileInputStream(file))) {
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				if (LandscapeInfo.MANIFEST_FILE_NAME.equals(entry.getName())) {
					return true;
				}
			}
		}
		return false;
	}
}
