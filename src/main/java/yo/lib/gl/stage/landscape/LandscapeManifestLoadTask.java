/*
 * Loads a landscape's manifest by one of three routes chosen in doInit: a remote id, a content
 * URL, or a local folder id. For a remote id, a manifest already cached in the server folder is
 * read in place; otherwise a JsonDownloadTask is added as a child task, and its callback writes
 * the JSON to that cache file before parsing it. A content URL is opened through the content
 * resolver and scanned as a zip for the manifest entry. Every successful route ends in
 * putManifest, which updates or registers the LandscapeInfo in the shared collection, and any
 * failure is reported through errorFinish.
 */
package yo.lib.gl.stage.landscape;

import android.net.Uri;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import rs.lib.AppException;
import rs.lib.RsSystemContext;
import rs.lib.json.JsonDownloadTask;
import rs.lib.task.CompositeTask;
import rs.lib.time.TimeUtils;

import yo.lib.gl.stage.landscape.photo.LandscapeFiles;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;
import yo.lib.model.server.LandscapeServer;

/**
 * Loads the manifest of a photo landscape and puts it on the landscape's info in the collection
 * (the info is created when missing). A remote manifest is downloaded into the landscape's cache
 * folder; a local one is read from its folder or its .yla zip; a document is read from the zip it
 * is in.
 */
public class LandscapeManifestLoadTask extends CompositeTask {
	private final String myLandscapeId;

	public LandscapeManifestLoadTask(String landscapeId) {
		myLandscapeId = landscapeId;
		setName("LandscapeManifestLoadTask, id=" + landscapeId);
	}

	public String getLandscapeId() {
		return myLandscapeId;
	}

	@Override
	protected void doInit() {
		super.doInit();
		if (LandscapeInfo.isRemote(myLandscapeId)) {
			String shortId = PhotoLandscape.parseShortId(myLandscapeId);
			final File dir = LandscapeServer.resolveFile("landscape/" + shortId);
			final File file = new File(dir, LandscapeInfo.MANIFEST_FILE_NAME);
			if (file.exists()) {
				readLocal(dir.getAbsolutePath());
				// The cached file's modification time stands for the moment the server version was
				// last seen.
				stampVersionCheck(file.lastModified());
				return;
			}
			final JsonDownloadTask downloadTask = new JsonDownloadTask(LandscapeServer.resolvePhotoFileUrl(shortId, LandscapeInfo.MANIFEST_FILE_NAME));
			downloadTask.onFinishCallback = event -> {
				// Nothing is written or put into the collection when the download did not succeed.
				if (!downloadTask.isSuccess()) return;
				JSONObject json = downloadTask.getJson();
				try {
					// The result of mkdirs is not checked; if the folder cannot be made, the
					// FileOutputStream constructor throws and the catch below reports it.
					dir.mkdirs();
					OutputStream out = new FileOutputStream(file);
					try {
						out.write(json.toString().getBytes(StandardCharsets.UTF_8));
					} finally {
						out.close();
					}
					LandscapeManifest manifest = new LandscapeManifest();
					manifest.readJson(json);
					// The cache folder becomes the info's local path, so the landscape's other
					// files are resolved next to the saved manifest.
					putManifest(manifest, dir.getAbsolutePath());
					stampVersionCheck(file.lastModified());
				} catch (Exception e) {
					errorFinish(new AppException("error", e, "manifest save failed, id=" + myLandscapeId));
				}
			};
			// As a child of this composite task, the download runs as part of it and its callback
			// fires when it ends.
			add(downloadTask);
			return;
		}
		if (LandscapeInfo.isContentUrl(myLandscapeId)) {
			readDocument();
			return;
		}
		// A local id is normalized into the folder path that LandscapeFiles.open reads from.
		readLocal(LandscapeInfo.normalizeId(myLandscapeId));
	}

	private void readLocal(String dirPath) {
		try {
			InputStream in = LandscapeFiles.open(dirPath, LandscapeInfo.MANIFEST_FILE_NAME);
			try {
				putManifest(LandscapeManifest.loadJson(in), dirPath);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			errorFinish(new AppException("error", e, "manifest read failed, id=" + myLandscapeId));
		}
	}

	private void readDocument() {
		try {
			InputStream in = RsSystemContext.getInstance().getContext().getContentResolver().openInputStream(Uri.parse(myLandscapeId));
			// openInputStream can return null instead of throwing, so null is turned into an error
			// here.
			if (in == null) throw new IllegalStateException("stream missing");
			ZipInputStream zip = new ZipInputStream(in);
			try {
				ZipEntry entry;
				while ((entry = zip.getNextEntry()) != null) {
					if (LandscapeInfo.MANIFEST_FILE_NAME.equals(entry.getName())) {
						// The zip stream is already positioned at this entry, so loadJson reads
						// only the manifest; a null path is passed because a document has no
						// folder.
						putManifest(LandscapeManifest.loadJson(zip), null);
						return;
					}
				}
				throw new IllegalStateException("no manifest in the document");
			} finally {
				zip.close();
			}
		} catch (Exception e) {
			errorFinish(new AppException("error", e, "manifest read failed, id=" + myLandscapeId));
		}
	}

	/**
	 * The server's version was seen when its manifest was saved: the daily check counts from then.
	 */
	private void stampVersionCheck(long time) {
		LandscapeInfo info = LandscapeInfoCollection.geti().get(myLandscapeId);
		// Only an unset timestamp is filled, so a later re-read never pushes the daily check
		// forward, and an id missing from the collection is skipped.
		if (info != null && TimeUtils.isUnset(info.getServerVersionCheckTimestamp())) {
			info.setServerVersionCheckTimestamp(time);
		}
	}

	private void putManifest(LandscapeManifest manifest, String localPath) {
		LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
		LandscapeInfo info = collection.get(myLandscapeId);
		boolean isNew = info == null;
		if (isNew) {
			info = new LandscapeInfo(myLandscapeId);
		}
		// Content-URI landscapes never get a local path, even when one is passed.
		if (localPath != null && !info.isContentUri()) {
			info.setLocalPath(localPath);
		}
		info.setManifest(manifest);
		if (isNew) {
			collection.put(info);
		}
		// Invalidation comes before apply, so apply works from the new manifest rather than state
		// cached from the old one.
		info.invalidateAll();
		info.apply();
	}
}
