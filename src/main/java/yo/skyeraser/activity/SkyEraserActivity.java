package yo.skyeraser.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;

import rs.lib.locale.Platform;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.skyeraser.core.LandscapeFiles;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.SaveLandscapeTask;
import yo.skyeraser.core.stream.StreamOpener;
import yo.skyeraser.ui.view.MaskEraserView;
import yo.skyeraser.utils.Logger;

/**
 * Makes a photo landscape: the photo (intent data) is shown, the user erases the sky with a
 * finger, and "Save" writes the landscape file among the user's landscapes. The result carries
 * the landscape's file URI as data, "param_landscape_updated" and the editor's "extra_params".
 */
public class SkyEraserActivity extends AppCompatActivity {
	public static final String ACTION_OPEN_NEW_PHOTO = "yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO";
	private static final String LOG_TAG = "SkyEraserActivity";
	private static final int MAX_SIDE = 2048;

	private PhotoData myPhotoData;
	private MaskEraserView myEraserView;
	private boolean myIsSaving;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Uri uri = getIntent().getData();
		myPhotoData = uri == null ? null : loadPhoto(uri);
		if (myPhotoData == null) {
			Toast.makeText(this, Platform.getString("Error"), Toast.LENGTH_SHORT).show();
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		myEraserView = new MaskEraserView(this);
		myEraserView.setImages(myPhotoData.photo, myPhotoData.mask);
		root.addView(myEraserView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		Button save = new Button(this);
		save.setText(Platform.getString("Save"));
		save.setOnClickListener(v -> save());
		root.addView(save, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
		setContentView(root);
	}

	public PhotoData getPhotoData() {
		return myPhotoData;
	}

	public MaskEraserView getEraserView() {
		return myEraserView;
	}

	private PhotoData loadPhoto(Uri uri) {
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			try (InputStream in = StreamOpener.openInputStream(this, uri)) {
				BitmapFactory.decodeStream(in, null, bounds);
			}
			int sampleSize = 1;
			while (bounds.outWidth / sampleSize > MAX_SIDE || bounds.outHeight / sampleSize > MAX_SIDE) {
				sampleSize *= 2;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			Bitmap photo;
			try (InputStream in = StreamOpener.openInputStream(this, uri)) {
				photo = BitmapFactory.decodeStream(in, null, options);
			}
			if (photo == null) {
				return null;
			}
			LandscapeInfo info = new LandscapeInfo(null);
			LandscapeManifest manifest = new LandscapeManifest();
			LandscapeFiles files = new LandscapeFiles(this);
			manifest.setName(files.makeUniqueName(LandscapeFiles.getDisplayName(this, uri, "landscape"), 1));
			info.setManifest(manifest);
			manifest.getDefaultView().setHorizonLevel(photo.getHeight() / 2 * sampleSize);
			PhotoData data = new PhotoData(info, uri, true);
			data.setPhoto(photo, sampleSize);
			Bitmap mask = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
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
		if (myIsSaving) {
			return;
		}
		myIsSaving = true;
		SaveLandscapeTask task = new SaveLandscapeTask(this, myPhotoData, this::onSaved);
		task.setDeleteSource(getIntent().getBooleanExtra("param_remove_source", false));
		task.execute();
	}

	private void onSaved() {
		myIsSaving = false;
		String path = myPhotoData.landscapeInfo.getLocalPath();
		Uri saved = myPhotoData.getSavedLandscapeUri();
		if (saved == null && path != null && !path.isEmpty()) {
			saved = Uri.parse(LandscapeInfo.FILE_SCHEME_PREFIX + path);
		}
		if (saved == null) {
			return;
		}
		Intent result = new Intent();
		result.setData(saved);
		result.putExtra("param_landscape_updated", true);
		Bundle params = getIntent().getBundleExtra("extra_params");
		if (params != null) {
			result.putExtra("extra_params", params);
		}
		setResult(Activity.RESULT_OK, result);
		finish();
	}
}
