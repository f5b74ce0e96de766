/*
 * Shows a choice screen with a looping tutorial video and three ways forward. Next moves to step
 * 8, autodetect builds a sky mask on a background task and then opens the sky editor, and Skip
 * prepares the landscape manifest and opens the manual landscape editor. Video playback follows
 * the TextureView lifecycle: a ready surface clears the stopped flag and creates the MediaPlayer.
 * Preparation then sizes the surface to the before image and starts looping, and onStop tears the
 * player down. The stopped flag makes late async callbacks do nothing once the fragment has
 * stopped.
 */
package yo.skyeraser.ui.erase;

import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.event.Event;
import rs.lib.locale.Platform;
import rs.lib.util.Utils;

import yo.imaging.BitmapLoader;
import yo.app.R;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.lib.model.location.database.IOExecutorTask;
import yo.skyeraser.core.LandscapeFiles;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.ui.navigation.EditorLauncher;

public class EraseChoiceFragment extends BaseFragment {
	private ImageView imageBefore;
	private TextureView surfaceView;
	/**
	 * Set in onStop and cleared when a surface texture becomes available. It is checked before
	 * setDataSource, before prepareAsync, in fitVideoIfActive and in the posted start, so
	 * callbacks that arrive after onStop never start playback.
	 */
	private boolean stopped;
	/**
	 * A new player is created each time the surface becomes available. It is set to null when
	 * opening the asset or setting the data source fails, and onStop only tears it down when it is
	 * non-null.
	 */
	private MediaPlayer player;


	public EraseChoiceFragment() {
		super("EraseChoiceFragment");
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup)inflater.inflate(R.layout.new_photo_welcome_fragment, container, false);
		// The analytics event is logged only when the launch parameters ask for tracking.
		if(getLaunchParams().trackAnalytics) {
			RsSystemContext.getInstance().analytics.logEvent("dse_erase_choice", new Bundle());
		}
		imageBefore = (ImageView)view.findViewById(R.id.image_before);
		surfaceView  = (TextureView)view.findViewById(R.id.surface_view);
		// A MediaPlayer needs a Surface built from the SurfaceTexture, so the player is created
		// only once the texture is available.
		surfaceView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
			@Override
			public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
				stopped = false;
				initVideo();
			}

			@Override
			public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

			}

			@Override
			public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
				// Returning false tells TextureView not to release the SurfaceTexture itself.
				return false;
			}

			@Override
			public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

			}
		});
		Button button = (Button)view.findViewById(R.id.next);
		button.setText(Platform.translate("Erase the sky"));
		button.setOnClickListener(this::onNextClick);

		Button autodetect_button = (Button)view.findViewById(R.id.autodetect);
		autodetect_button.setOnClickListener(this::onAutodetectClick);
		// The autodetect button is removed from layout entirely (GONE) when BitmapLoader.support
		// reports it is not available.
		autodetect_button.setVisibility(BitmapLoader.support.isAvailable()? View.VISIBLE : View.GONE);

		TextView skip = (TextView)view.findViewById(R.id.link);
		SpannableString spannableString = new SpannableString(Platform.translate("Skip"));
		// The underline spans the whole translated label.
		spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
		skip.setText(spannableString);
		skip.setOnClickListener(this::onSkipClick);

		TextView promptView = (TextView)view.findViewById(R.id.label_prompt);
		promptView.setText(
			Platform.translate("Do you want the sky to reflect the weather?")
			+ " "
			+ Platform.translate("Erase the sky - we will replace it with YoWindow Sky")
		);

		// Without this, onCreateOptionsMenu is not called and the forward item, which does the
		// same as the Next button, would not appear.
		setHasOptionsMenu(true);
		return view;
	}

	private void onNextClick(View view) {
		goNext();
	}

	private void onAutodetectClick(View view) {
		autodetectSky();
	}

	private void onSkipClick(View view) {
		openManualEditor();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.sky_eraser_forward, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.forward) {
			goNext();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void autodetectSky() {
		showProgress();
		// applyAutodetect runs inside the task rather than on the caller's thread, and the
		// progress indicator stays up until the task's finish signal fires.
		IOExecutorTask task = new IOExecutorTask() {
			@Override
			protected void doRun() {
				applyAutodetect();
			}
		};
		task.onFinishSignal.add(this::onAutodetectFinished);
		task.start();
	}

	private void onAutodetectFinished(Event e) {
		hideProgress();
		EditorLauncher.openSkyEditor(getActivity().getSupportFragmentManager(), false);
	}

	private void applyAutodetect() {
		PhotoData data = getPhotoData();

		// The old mask is recycled before being replaced so its pixel memory is freed; the checks
		// skip a missing or already recycled mask.
		if (data.skyMask != null && !data.skyMask.isRecycled()) {
			data.skyMask.recycle();
		}
		// Clearing the field first means that if process throws, the data holds null rather than a
		// reference to a recycled bitmap.
		data.skyMask = null;

		data.skyMask = new BitmapLoader(getContext()).process(data.photo);
	}

	private void openManualEditor() {
		// The landscape is prepared on the caller's thread before the editor opens, so the editor
		// sees the final name and horizon.
		prepareLandscape(getPhotoData());
		EditorLauncher.openLandscapeEditor(getActivity().getSupportFragmentManager(), false, true, false);
	}

	@Override
	protected String getTitle() {
		return Platform.translate("New landscape");
	}

	@Override
	protected void onCancel() {
		getEditorSession().cancel();
        super.onCancel();
	}

	private void goNext() {
		getStepController().goToStep(8);
	}

	/**
	 * Builds the landscape name from the photo URI. For example, a last segment of "IMG_01.JPEG"
	 * lowercases to "img_01.jpeg", then becomes "img_01.jpg", which matches, so the name is
	 * "IMG_01", cut from the original segment with its case kept. A content URI first takes its
	 * display name, but a matching extension overrides it. With no jpg or png extension the name
	 * stays the display name or "landscape".
	 */
	private void prepareLandscape(PhotoData photoData) {
		LandscapeManifest manifest = photoData.landscapeInfo.getManifest();
		LandscapeViewManifest view = manifest.getDefaultView();
		Uri photoUri = photoData.photoUri;

		String segment = photoUri.getLastPathSegment();
		String name = segment.toLowerCase();
		name = name.replace("jpeg", "jpg");
		String landscapeName = "landscape";
		if ("content".equalsIgnoreCase(photoUri.getScheme())) {
			landscapeName = LandscapeFiles.getDisplayName(getActivity(), photoUri, "landscape");
		}

		if (name.endsWith(".jpg")|| name.endsWith(".png")) {
			landscapeName = segment.substring(0, segment.lastIndexOf('.'));
		}

		if (!view.isHorizonLevelSet()) {
			// Defaults the horizon to half the photo height in full-resolution pixels. For a 1001
			// px tall loaded bitmap with sampleSize 2, 1001 / 2 = 500 by integer division, times 2
			// gives 1000.
			view.setHorizonLevel(photoData.photo.getHeight() / 2 * photoData.sampleSize);
		}

		photoData.applyChanges();

		LandscapeFiles landscapeFiles = new LandscapeFiles(getActivity());
		// The chosen base name is passed through LandscapeFiles.makeUniqueName before it is stored
		// in the manifest.
		manifest.setName(landscapeFiles.makeUniqueName(landscapeName, 1));
		view.setWantSky(false);
	}

	private void onVideoPrepared(MediaPlayer mp) {
		fitVideoIfActive(mp);
	}

	private void fitVideoIfActive(MediaPlayer mp) {
		if (stopped) {
			return;
		}
		fitVideoToImage();
	}

	/**
	 * Sizes the video surface to where the before image is drawn. The drawable's intrinsic size is
	 * CENTER-fitted into the image view, which keeps the aspect ratio. For example, an 800x600
	 * drawable in a 400x400 view gives a scale of min(0.5, 0.667) = 0.5, so the surface becomes
	 * 400x300. The variables named for the video actually hold the drawable's size.
	 */
	private void fitVideoToImage() {
		RectF fit = new RectF(), ref = new RectF();
		Drawable d = imageBefore.getDrawable();
		int videoWidth = d.getIntrinsicWidth(), videoHeight = d.getIntrinsicHeight();
		fit.set(0, 0, videoWidth, videoHeight);
		ref.set(0, 0, imageBefore.getWidth(), imageBefore.getHeight());
		Matrix matrix = new Matrix();
		matrix.setRectToRect(fit, ref, Matrix.ScaleToFit.CENTER);
		float[] values = new float[9];
		matrix.getValues(values);

		ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
		lp.height = (int)(values[Matrix.MSCALE_Y] * videoHeight);
		lp.width = (int)(values[Matrix.MSCALE_X] * videoWidth);

		// Registered so that later layout changes of the image rerun this fit; onStop removes it.
		imageBefore.addOnLayoutChangeListener(layoutListener);

		// Posting moves the resize and start out of the current call, which may be a layout-change
		// callback. The isPlaying check keeps refits from restarting a running video, and stopped
		// is tested first, so a runnable that runs after onStop never touches the released player.
		getHandler().post(()->{
			surfaceView.setLayoutParams(lp);
			if (!stopped && !player.isPlaying()) {
				player.setLooping(true);
				player.start();
			}
		});
	}

	@Override
	public void onStop() {
		if (player != null) {
			imageBefore.removeOnLayoutChangeListener(layoutListener);
			resetPlayer();
			releasePlayer();
			stopped = true;
		}
		super.onStop();
	}

	/**
	 * Opens the bundled tutorial video on a player bound to the current surface texture. On an I/O
	 * failure it logs and sets the player to null. If onStop ran meanwhile, it skips the data
	 * source and preparation. prepareAsync later calls onVideoPrepared.
	 */
	private void initVideo() {
		player = new MediaPlayer();
		surfaceView.getSurfaceTexture();
		player.setSurface(new Surface(surfaceView.getSurfaceTexture()));
		player.setOnPreparedListener(this::onVideoPrepared);
		AssetFileDescriptor afd;
		try {
			afd = getContext().getAssets().openFd("tutorial/paris_scroll.mp4");
		} catch (IOException e) {
			Logger.failWithStack(Utils.stackTraceToString(e));
			player = null;
			return;
		}
		try {
			if (!stopped) {
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			}
		} catch (IOException e) {
			Logger.failWithStack(Utils.stackTraceToString(e));
			player = null;
			return;
		}

		if (!stopped) {
			player.prepareAsync();
		}
	}

	private void releasePlayer() {
		try {
			player.release();
		} catch (Exception e) {
			// PASS
		}
	}

	private void resetPlayer() {
		try {
			player.reset();
		} catch (Exception e) {
			// PASS
		}
	}

	/**
	 * Kept as a single field so the same listener instance can be removed in onStop.
	 */
	private View.OnLayoutChangeListener layoutListener = (view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> onLayoutChanged(view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);

	private void onLayoutChanged(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		fitVideoToImage();
	}

}
