/*
 * Saves a photo and its landscape manifest as a zip landscape file on a background thread. The
 * file goes either to a local gallery file, by way of a temp file that is then moved into place,
 * or to a document in the storage directory "my". doInBackground writes three entries in order:
 * the manifest JSON, photo.jpg and mask.png. It then swaps the files and can delete the source
 * photo. onPostExecute passes the result to onSaveFinished, which shows an error toast, stores the
 * path in the landscape info and notifies the listener.
 */
package yo.skyeraser.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import com.squareup.picasso.Picasso;

import rs.lib.locale.Platform;
import yo.host.HostApp;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.lib.utils.IoUtils;
import yo.skyeraser.core.stream.InputStreamSource;
import yo.skyeraser.core.stream.UriInputStreamSource;
import yo.skyeraser.core.stream.ZipEntryInputStreamSource;
import yo.skyeraser.utils.Logger;
import yo.skyeraser.io.StreamUtils;

/**
 * Saves photo as transparent landscape
 *
 */
public class SaveLandscapeTask extends AsyncTask<String, Void, String> {
	private static final String LOG_TAG = "PhotoLandscapeHelper::SaveLandscapeTask";

	/**
	 * Photo data
	 */
	private final PhotoData photo;
	/**
	 * Context reference
	 */
	private final Context context;

	/**
	 * Read only on the main thread once saving ends, so it can be replaced through setListener
	 * until then.
	 */
	private LandscapeFiles.CompletionListener listener;

	private final LandscapeFiles files;
	/**
	 * Read inside doInBackground, so setDeleteSource has to be called before the task is executed
	 * to take effect.
	 */
	private boolean deleteSource;

	/**
	 * Constructor
	 * @param context context
	 * @param photo photo data
     * @param completionListener on complete listener
	 */
	public SaveLandscapeTask(Context context, PhotoData photo, LandscapeFiles.CompletionListener completionListener) {
		super();
		this.photo = photo;
		listener = completionListener;
		this.context = context;
		files = new LandscapeFiles(this.context);
	}

	/**
	 * Save photo as landscape
	 * @return gallery landscape file path; null in document storage mode or when a directory can't be prepared;
	 * empty string on error
	 */
	@Override protected String doInBackground(String... _params) {
		Logger.debug(LOG_TAG, "doInBackground");
		long t0 = System.currentTimeMillis();

		// When verbose logging is on, a new photo is switched to document storage, so every later
		// branch takes the document path.
		if (photo.isNewPhoto() && rs.lib.Logger.verbose) photo.setDocumentStorage(true);
		
		String result = null;
        ZipOutputStream zipStream = null;
        File landscapeFile = null;
        File newFile = null;
		File oldFile = null;
		try {
			LandscapeInfo info = photo.landscapeInfo;
			if (photo.isDocumentStorage()) {
				if (!photo.isNewPhoto()) {
					// copy the source landscape document to a temp file
					oldFile = files.getFile(info, 5);
					oldFile.getParentFile().mkdirs();
					oldFile.delete();
					FileOutputStream copyStream = new FileOutputStream(oldFile);
					// The source document is opened read-only and copied into a local temp file
					// because photo.jpg is later read from it through ZipFile, which needs a file
					// path.
					FileDescriptor sourceFD = context.getContentResolver().openFileDescriptor(photo.getSourceLandscapeUri(), "r").getFileDescriptor();
					StreamUtils.copy(new FileInputStream(sourceFD), copyStream);
				}
			}
			else {
				// new temp file to create
				landscapeFile = files.getFile(info, 5);
				if (!landscapeFile.getParentFile().exists()) {
					Logger.debug(LOG_TAG, "doInBackground: creating temp directory");
					// mkdirs returns false when the directories could not be created, and the task
					// then returns null.
					boolean oldExisted = landscapeFile.getParentFile().mkdirs();
					if (!oldExisted) {
						return null;
					}
				}
				if (landscapeFile.exists()) {
					Logger.debug(LOG_TAG, "doInBackground: removing previous temp file");
					boolean oldExisted = landscapeFile.delete();
					if (!oldExisted) {
						return null;
					}
					landscapeFile = files.getFile(info, 5);
				}
				// gallery landscape file
				newFile = files.getFile(info, 1);
				if (!newFile.getParentFile().exists()) {
					if (!newFile.getParentFile().mkdirs()) {
						Logger.debug(LOG_TAG, "doInBackground: problem creating landscape gallery dir");
						return null;
					}
				}
			}

			// The source was already copied to the temp file above, so a document whose current
			// name no longer matches the name built from the info can be deleted without losing
			// its photo.
			if (photo.isDocumentStorage() && oldFile != null) {
				androidx.documentfile.provider.DocumentFile docDir = androidx.documentfile.provider.DocumentFile.fromSingleUri(context, info.getUri());
				String uriLandscapeRef = LandscapeFiles.getFileName(info);
				String currentFileName = docDir.getName();
				if(!uriLandscapeRef.equals(currentFileName)) {
					docDir.delete();
				}
			}
			
			String localPath = info.getLocalPath();
			if (!photo.isDocumentStorage() && localPath != null) {
				// Example: a local path "/x/abc.yla" gives "abc", and a new file "def.yla" gives
				// "def"; since they differ, oldFile points to the gallery file with id "abc".
				String renamedLandscapeId = Uri.parse("file://" + localPath).getLastPathSegment().replace(".yla", "");
				String newFileName = newFile.getName().replace(".yla", "");
				if (!newFileName.equals(renamedLandscapeId)) {
					Logger.debug(LOG_TAG, "doInBackground: file renamed from %s to %s", renamedLandscapeId, newFileName);
					oldFile = files.getFileById(renamedLandscapeId, 1);
				}
				else {
					oldFile = newFile;
				}
				String thumbDir = files.getDirPath(3);
				// The cached thumbnail of the previous file is removed so it gets rebuilt from the
				// new content, also from the image cache the organizer shows it through. A failed
				// delete is only logged.
				File thumbFile = new File(thumbDir, oldFile.getName() + ".thumb_new2");
				if (thumbFile.exists()) {
					Logger.debug(LOG_TAG, "doInBackground: deleting thumb %s", thumbFile.getAbsolutePath());
					boolean ok = thumbFile.delete();
					if(!ok) Logger.debug(LOG_TAG, "doInBackground: Can't delete existing thumbnail!");
				}
				Picasso.get().invalidate(thumbFile);
			}
			
			// The default of 500 is written back, so the manifest always carries a horizon level
			// before saveJson runs below.
			int horizonLevel = 500;
			LandscapeViewManifest view = info.getManifest().getDefaultView();
			if (view.isHorizonLevelSet()) {
				horizonLevel = view.getHorizonLevel();
			}
			
			view.setHorizonLevel(horizonLevel);
			Logger.debug(LOG_TAG, "doInBackground: writing landscape file ...");
			
			BufferedOutputStream zipOutputStream;
			FileOutputStream fileOutputStream;
			if (photo.isDocumentStorage()) {
                // In document mode, an existing document with the same name is deleted and a new
                // one is created, and its URI is recorded on the photo as the saved landscape.
                androidx.documentfile.provider.DocumentFile myDir = HostApp.getInstance().getModel().getStorage().getDirectory("my");
                if (myDir == null) throw new IOException("Unable to open my directory");
				String name = LandscapeFiles.getFileName(info);
				androidx.documentfile.provider.DocumentFile landscapeDocFile = myDir.findFile(name);
				if (landscapeDocFile != null) landscapeDocFile.delete();
				landscapeDocFile = myDir.createFile("application/yowindow", name);
				ParcelFileDescriptor landscapeMediaFD = context.getContentResolver().openFileDescriptor(landscapeDocFile.getUri(), "w");
				FileDescriptor landscapeFD = landscapeMediaFD.getFileDescriptor();
				fileOutputStream = new FileOutputStream(landscapeFD);
				photo.setSavedLandscapeUri(landscapeDocFile.getUri());
			} else {
				fileOutputStream = new FileOutputStream(landscapeFile);
			}
			zipOutputStream = new BufferedOutputStream(fileOutputStream);
			zipStream = new ZipOutputStream(zipOutputStream);
			// Level 0 turns off compression for deflated entries such as the manifest.
			zipStream.setLevel(0);

			ZipEntry entry;
			zipStream.putNextEntry(new ZipEntry("landscape.ywlj"));
			info.getManifest().saveJson(zipStream);
			zipStream.closeEntry();
            
			CRC32 crc = new CRC32();
            Bitmap bitmap;
			InputStreamSource photoSource;

			entry = new ZipEntry("photo.jpg");
			// STORED entries need size, compressed size and CRC set before putNextEntry, otherwise
			// ZipOutputStream throws; prepareEntry and the mask code below fill them in.
			entry.setMethod(ZipEntry.STORED);

			Logger.debug(LOG_TAG, "doInBackground: writing photo blob entry ...");
			if (photo.isNewPhoto()) {
				photoSource = new UriInputStreamSource(context, photo.photoUri);
			}
			else {
				// For an existing photo, photo.jpg is copied from the previous landscape zip. This
				// is the temp copy in document mode, or the previous gallery file in local mode,
				// and the copy is complete before that file is renamed to ".old" below.
				String photoSourceFilePath = oldFile.getAbsolutePath();
				ZipFile photoSourceZipFile = new ZipFile(photoSourceFilePath);
				ZipEntry photoZipEntry = photoSourceZipFile.getEntry("photo.jpg");
				photoSource = new ZipEntryInputStreamSource(photoZipEntry, photoSourceZipFile);
			}
			files.prepareEntry(photoSource, entry);
			zipStream.putNextEntry(entry);
			files.writeSource(zipStream, photoSource);
			zipStream.closeEntry();

			entry = new ZipEntry("mask.png");
			entry.setMethod(ZipEntry.STORED);
			bitmap = photo.mask;
			Bitmap createdMask = null;
			// Without a mask, a fully transparent ARGB_8888 mask the size of the photo is made,
			// for example 800x600 for an 800x600 photo, and it is recycled once it has been
			// compressed.
			if (bitmap == null) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inMutable = true;
				bitmap = Bitmap.createBitmap(photo.photoBitmap.getWidth(), photo.photoBitmap.getHeight(), Bitmap.Config.ARGB_8888);
				createdMask = bitmap;
				bitmap.eraseColor(0);
			}
			bitmap.setHasAlpha(true);
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, bOut);
			if (createdMask != null) {
				createdMask.recycle();
			}
			// The PNG is buffered in memory so its length and CRC32 are known before the STORED
			// entry is opened.
			entry.setSize(bOut.size());
			entry.setCompressedSize(bOut.size());
			byte[] bytes = bOut.toByteArray();
			crc.reset();
			crc.update(bytes);
			entry.setCrc(crc.getValue());
			zipStream.putNextEntry(entry);
			zipStream.write(bytes, 0, bytes.length);
			zipStream.closeEntry();

			// An existing gallery file is kept as "<path>.old" while the temp file is moved in; if
			// that backup rename fails, the result is "" and nothing is replaced.
			if (!photo.isDocumentStorage() && newFile.exists()) {
				String oldFileName = newFile.getAbsolutePath();
				oldFileName = oldFileName + ".old";
				oldFile = new File(oldFileName);
				boolean isCreated = newFile.renameTo(oldFile);
				if (!isCreated) {
					Logger.debug(LOG_TAG, "doInBackground: Can't save old file: " + newFile);
					return "";
				}
				newFile = files.getFile(info, 1);
			}

			Logger.debug(LOG_TAG, "doInBackground: saving to gallery landscape file");
			// If the move fails, the ".old" backup is put back in place and the result is "" (error).
			if (!photo.isDocumentStorage() && !landscapeFile.renameTo(newFile)) {
				Logger.error(LOG_TAG, "doInBackground: moving temp new file to gallery FAILED!!!");
				// The file is restored only when oldFile is the ".old" backup, not when it points
				// to a differently named previous file.
				if (oldFile != null && oldFile.getPath().equals(newFile.getPath() + ".old")) oldFile.renameTo(newFile);
				return "";
			}

			// Whatever oldFile refers to at this point is removed, such as the ".old" backup or
			// the temp copy of the source document.
			if (oldFile != null) {
				Logger.debug(LOG_TAG, "doInBackground: removing previous file");
				oldFile.delete();
			}
			Logger.debug(LOG_TAG, "doInBackground: finished in %d ms", System.currentTimeMillis() - t0);
			// The source photo is deleted by its URI scheme: a "file" URI through File.delete and
			// a "content" URI through the content resolver. Any other scheme leaves ok false, and
			// the outcome is only logged.
			if (deleteSource) {
				boolean ok = false;
				if (photo.photoUri.getScheme().startsWith("file")) {
					String path = photo.photoUri.getPath();
					File file = new File(path);
					ok = file.delete();
				}
				else if (photo.photoUri.getScheme().startsWith("content")) {
					int count = context.getContentResolver().delete(photo.photoUri, null, null);
					ok = count > 0;
				}
				Logger.debug(LOG_TAG, "doInBackground: removing source %s success=%b", photo.photoUri, ok);
			}
			// In document mode the result stays null; the saved location is held in the photo's
			// saved landscape URI instead.
			if (!photo.isDocumentStorage()) result = newFile.getAbsolutePath();
		}
		catch (Exception e) {
			Logger.debug(LOG_TAG, "doInBackground: error - %s",  e.getMessage());
			e.printStackTrace();
			// With debug logging on, the exception is rethrown as an Error instead of returning
			// "", and the finally block still runs.
			if (rs.lib.Logger.debugLogging) throw new Error(e);
			result = "";
		}
        finally {
            // Closing the zip stream writes the central directory, so the landscape file is
            // complete only after this step.
            IoUtils.closeSilently(zipStream);
        }
		
		return result;
	}

	/**
	 * AsyncTask calls this on the main thread, which is why the toast and the listener are handled
	 * from here.
	 */
	@Override protected void onPostExecute(String result) {
        onSaveFinished(result);
	}


    protected void onSaveFinished(String result) {
        Logger.debug(LOG_TAG, "onPostExecute: result=%s", result);

        // TextUtils.isEmpty covers both results of a failure, null and "", so either one shows the
        // error toast in local mode.
        if (!photo.isDocumentStorage() && TextUtils.isEmpty(result)) {
            String text = Platform.translate("Error");
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }

        // The result is stored even when it is null or "", so a failed save also clears the local
        // path.
        if (!photo.isDocumentStorage()) photo.landscapeInfo.setLocalPath(result);

        LandscapeFiles.CompletionListener l = listener;
        if (l != null) l.onComplete();
    }

	public void setDeleteSource(boolean value) {
		deleteSource = value;
	}

	public void setListener(LandscapeFiles.CompletionListener listener) {
		this.listener = listener;
	}

}
