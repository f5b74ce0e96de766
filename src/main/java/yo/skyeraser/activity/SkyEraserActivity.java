/*
 * Loads the photo into PhotoData in onCreate, and finishes at once with an error toast if that
 * fails. Otherwise it waits for the preview place's location info before showing the first step.
 * The editor's fragments reach the activity through BaseFragment.Host to get the photo data, a
 * file copy of the photo, progress and step changes, and they report back through ResultListener.
 * onResultOk leads to save, whose SaveLandscapeTask callback builds the result intent and
 * finishes; any other result cancels.
 */
package yo.skyeraser.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import rs.lib.event.Event;
import rs.lib.locale.Platform;
import yo.host.HostApp;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.skyeraser.core.LandscapeFiles;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.SaveLandscapeTask;
import yo.skyeraser.core.stream.StreamOpener;
import yo.skyeraser.io.StreamUtils;
import yo.skyeraser.thumb.LandscapeInfoLoader;
import yo.skyeraser.ui.erase.BaseFragment;
import yo.skyeraser.ui.erase.EraseChoiceFragment;
import yo.skyeraser.ui.erase.ResultListener;
import yo.skyeraser.ui.navigation.EditorLauncher;
import yo.skyeraser.ui.view.MaskEraserView;
import yo.skyeraser.ui.view.ProgressView;
import yo.skyeraser.utils.Logger;

/**
 * Makes a photo landscape from the photo of the intent data, through the editor's steps: the
 * erase choice, the sky erased with a finger, the horizon level, pan and crop, the preview.
 * When a step ends with OK (or "Save"), the landscape file is written among the user's
 * landscapes. The result carries the landscape's file URI as data, "param_landscape_updated" and
 * the editor's "extra_params". With ACTION_EDIT_LANDSCAPE the intent data is one of the user's
 * landscapes: it opens on its erased sky and is saved over itself.
 */
public class SkyEraserActivity extends AppCompatActivity implements BaseFragment.Host, ResultListener {
	public static final String ACTION_OPEN_NEW_PHOTO = "yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO";
	public static final String ACTION_EDIT_LANDSCAPE = "yo.skyeraser.activity.ACTION_EDIT_LANDSCAPE";
	private static final String LOG_TAG = "SkyEraserActivity";
	/**
	 * Longest side allowed after decoding; loadPhoto doubles the sample size until both sides fit.
	 */
	private static final int MAX_SIDE = 2048;
	private static final String PREVIEW_LOCATION_ID = "2640729";

	private PhotoData myPhotoData;
	/**
	 * Set while a SaveLandscapeTask runs, so repeated OK results start only one save.
	 */
	private boolean myIsSaving;
	private ProgressView myProgressView;
	/**
	 * Cached by getPhotoFile, so a content URI is copied only once.
	 */
	private File myPhotoFile;
	/**
	 * Kept so onDestroy can detach and cancel a download that is still running.
	 */
	private LocationInfoDownloadTask myPreviewInfoTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		boolean edit = ACTION_EDIT_LANDSCAPE.equals(getIntent().getAction());
		// An edit opens one of the user's landscape files; anything else is loaded as a new photo,
		// with no landscape and no mask.
		myPhotoData = uri == null ? null : edit ? loadLandscape(uri) : loadPhoto(uri, null, null);
		if (myPhotoData == null) {
			Toast.makeText(this, Platform.getString("Error"), Toast.LENGTH_SHORT).show();
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}
		getWindow().getDecorView().setBackgroundColor(Color.BLACK);
		// After a recreation the fragment manager restores the shown step, so the first step is
		// added only when nothing is shown.
		if (savedInstanceState == null || getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
			whenPreviewPlaceKnown(() -> {
				if (edit) {
					EditorLauncher.openSkyEditor(getSupportFragmentManager(), false);
				} else {
					getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new EraseChoiceFragment()).commitNowAllowingStateLoss();
				}
			});
		}
	}

	/**
	 * The horizon, crop and preview steps show the sky of a fixed place (HorizonPreviewFragment):
	 * its info is downloaded first when the app does not have it yet.
	 */
	private void whenPreviewPlaceKnown(Runnable then) {
		// When the place is already known, the step opens at once with no progress shown.
		if (LocationInfoCollection.geti().get(PREVIEW_LOCATION_ID) != null) {
			then.run();
			return;
		}
		showProgress();
		ServerLocationInfoRequest request = new ServerLocationInfoRequest(PREVIEW_LOCATION_ID);
		request.clientItem = "SkyEraserActivity";
		LocationInfoDownloadTask task = new LocationInfoDownloadTask(request, HostApp.geti().getModel().getLocationManager());
		task.manual = true;
		task.onFinishSignal.addOnce((Event e) -> {
			myPreviewInfoTask = null;
			hideProgress();
			// A failed download ends the activity with RESULT_CANCELED after the toast, so no step
			// is ever opened.
			if (task.getError() != null || task.getInfo() == null) {
				Toast.makeText(this, Platform.translate("Network error"), Toast.LENGTH_LONG).show();
				cancel();
				return;
			}
			then.run();
		});
		myPreviewInfoTask = task;
		task.start();
	}

	@Override
	protected void onDestroy() {
		if (myPreviewInfoTask != null) {
			// Listeners are removed first, so a late finish cannot call back into the destroyed
			// activity.
			myPreviewInfoTask.onFinishSignal.removeAll();
			myPreviewInfoTask.cancel();
			myPreviewInfoTask = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		Fragment step = getSupportFragmentManager().findFragmentById(android.R.id.content);
		// The shown step handles the back press first; the activity handles it only when the step
		// returns false.
		if (step instanceof BaseFragment && ((BaseFragment) step).onBackPressed()) {
			return;
		}
		super.onBackPressed();
	}

	@Override
	public PhotoData getPhotoData() {
		return myPhotoData;
	}

	/**
	 * The eraser of the erase step, when that step is shown.
	 */
	public MaskEraserView getEraserView() {
		View view = findViewById(android.R.id.content);
		return view == null ? null : findEraser(view);
	}

	/**
	 * Depth-first search of the view tree. The first MaskEraserView found wins, and null means the
	 * erase step is not on screen.
	 */
	private static MaskEraserView findEraser(View view) {
		if (view instanceof MaskEraserView) {
			return (MaskEraserView) view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				MaskEraserView eraser = findEraser(group.getChildAt(i));
				if (eraser != null) {
					return eraser;
				}
			}
		}
		return null;
	}

	@Override
	public File getPhotoFile() {
		if (myPhotoFile != null) {
			return myPhotoFile;
		}
		Uri uri = myPhotoData.photoUri;
		// A URI with no scheme or a file scheme is read in place. In edit mode that is the
		// unpacked temp photo, so it is not copied again.
		if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
			myPhotoFile = new File(uri.getPath());
			return myPhotoFile;
		}
		// Other schemes, such as content URIs, are copied to the temp folder's "photo" file, the
		// same path loadLandscape unpacks to.
		File file = new File(new LandscapeFiles(this).getDirPath(LandscapeFiles.DIR_TEMP), "photo");
		try (InputStream in = StreamOpener.openInputStream(this, uri); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[16384];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			myPhotoFile = file;
		} catch (IOException | SecurityException e) {
			Logger.error(LOG_TAG, "getPhotoFile: %s", e.getMessage());
		}
		return myPhotoFile;
	}

	@Override
	public BaseFragment.LaunchParams getLaunchParams() {
		return new BaseFragment.LaunchParams(true);
	}

	@Override
	public ResultListener getResultListener() {
		return this;
	}

	@Override
	public void openStep(int step) {
		EditorLauncher.openStep(getSupportFragmentManager(), step, myPhotoData);
	}

	@Override
	public void cancel() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	@Override
	public void showProgress() {
		// Created on first use and added over the content. Later calls show it again and bring it
		// in front of any step added since.
		if (myProgressView == null) {
			myProgressView = new ProgressView(this);
			addContentView(myProgressView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		myProgressView.bringToFront();
		myProgressView.setText(Platform.getString("Please wait..."));
		myProgressView.setVisibility(View.VISIBLE);
	}

	@Override
	public void hideProgress() {
		if (myProgressView != null) {
			myProgressView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResultOk() {
		save();
	}

	/**
	 * A step left without OK (back, or crop not finished): nothing is saved.
	 */
	@Override
	public void onResult(int code) {
		// The code is ignored: every result other than OK ends the activity without saving.
		cancel();
	}

	/**
	 * The landscape's photo is unpacked to the temp folder and loaded with the landscape's
	 * manifest and mask.
	 */
	private PhotoData loadLandscape(Uri uri) {
		// The manifest is read before the entries are unpacked. A null result makes the whole load
		// fail, but only after unpacking.
		LandscapeInfo info = new LandscapeInfoLoader().loadFromUri(new StreamOpener(this), uri);
		File photo = new File(new LandscapeFiles(this).getDirPath(LandscapeFiles.DIR_TEMP), "photo");
		Bitmap mask = null;
		try (ZipInputStream zip = new ZipInputStream(StreamOpener.openInputStream(this, uri))) {
			ZipEntry entry;
			// Entries other than photo.jpg and mask.png are skipped. Without a mask entry, mask
			// stays null and loadPhoto creates a blank one.
			while ((entry = zip.getNextEntry()) != null) {
				if ("photo.jpg".equals(entry.getName())) {
					try (OutputStream out = new FileOutputStream(photo)) {
						out.write(StreamUtils.readBytes(zip));
					}
				} else if ("mask.png".equals(entry.getName())) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inMutable = true;
					mask = BitmapFactory.decodeStream(zip, null, options);
				}
			}
		} catch (IOException | SecurityException e) {
			Logger.error(LOG_TAG, "loadLandscape: %s", e.getMessage());
			return null;
		}
		return info == null ? null : loadPhoto(Uri.fromFile(photo), info, mask);
	}

	/**
	 * A new photo when landscape is null, else the photo of that landscape.
	 */
	private PhotoData loadPhoto(Uri uri, LandscapeInfo landscape, Bitmap landscapeMask) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			// The first pass reads only the size, so a huge photo is never fully decoded just to
			// be measured.
			bounds.inJustDecodeBounds = true;
			try (InputStream in = StreamOpener.openInputStream(this, uri)) {
				BitmapFactory.decodeStream(in, null, bounds);
			}
			int sampleSize = 1;
			// Powers of two only. For example, a 5000×3000 photo tries 2 (2500 is still too wide),
			// then 4, and decodes at about 1250×750.
			while (bounds.outWidth / sampleSize > MAX_SIDE || bounds.outHeight / sampleSize > MAX_SIDE) {
				sampleSize *= 2;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			Bitmap photo;
			try (InputStream in = StreamOpener.openInputStream(this, uri)) {
				photo = BitmapFactory.decodeStream(in, null, options);
			}
			// Undecodable image data ends in null, just like an I/O error, and onCreate then
			// finishes.
			if (photo == null) {
				return null;
			}
			if (landscape != null) {
				PhotoData data = new PhotoData(landscape, uri, false);
				data.setPhoto(photo, sampleSize);
				// the file's mask is the size of its photo; the editor's that of the decoded photo
				data.mask = landscapeMask == null ? Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888) : Bitmap.createScaledBitmap(landscapeMask, photo.getWidth(), photo.getHeight(), false);
				data.setDocumentStorage(landscape.isContentUri());
				return data;
			}
			LandscapeInfo info = new LandscapeInfo(null);
			LandscapeManifest manifest = new LandscapeManifest();
			manifest.setType(LandscapeInfo.TYPE_PICTURE);
			LandscapeFiles files = new LandscapeFiles(this);
			manifest.setName(files.makeUniqueName(LandscapeFiles.getDisplayName(this, uri, "landscape"), 1));
			info.setManifest(manifest);
			PhotoData data = new PhotoData(info, uri, true);
			data.setPhoto(photo, sampleSize);
			Bitmap mask = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
			// A new photo starts with a fully transparent mask.
			mask.eraseColor(Color.TRANSPARENT);
			data.mask = mask;
			return data;
		} catch (IOException | SecurityException e) {
			Logger.error(LOG_TAG, "loadPhoto: %s", e.getMessage());
			return null;
		}
	}

	/**
	 * Writes the landscape file; the activity finishes with the result when it is written.
	 */
	public void save() {
		// A second OK while the task is running is ignored.
		if (myIsSaving) {
			return;
		}
		myIsSaving = true;
		// the landscape keeps the photo as it came, so its mask is written at the photo's own size
		myPhotoData.mask = Bitmap.createScaledBitmap(myPhotoData.mask, Math.round(myPhotoData.photoWidth), Math.round(myPhotoData.photoHeight), false);
		SaveLandscapeTask task = new SaveLandscapeTask(this, myPhotoData, this::onSaved);
		// Without a param_remove_source extra, the source is kept.
		task.setDeleteSource(getIntent().getBooleanExtra("param_remove_source", false));
		task.execute();
	}

	private void onSaved() {
		myIsSaving = false;
		String path = myPhotoData.landscapeInfo.getLocalPath();
		Uri saved = myPhotoData.getSavedLandscapeUri();
		// The task's saved URI is preferred. Otherwise the landscape's local path is turned into a
		// URI with LandscapeInfo's file prefix.
		if (saved == null && path != null && !path.isEmpty()) {
			saved = Uri.parse(LandscapeInfo.FILE_SCHEME_PREFIX + path);
		}
		// If nothing was saved, the activity stays open, and since myIsSaving is already cleared,
		// another OK tries again.
		if (saved == null) {
			return;
		}
		Intent result = new Intent();
		result.setData(saved);
		result.putExtra("param_landscape_updated", true);
		// The caller's extra_params bundle is returned with the result, so the caller gets back
		// what it passed in.
		Bundle params = getIntent().getBundleExtra("extra_params");
		if (params != null) {
			result.putExtra("extra_params", params);
		}
		setResult(Activity.RESULT_OK, result);
		finish();
	}
}
