/*
 * Displays a photo landscape on the GL stage. The constructor assembles a sky part, a photo land
 * part and balloons, all at parallax distance 1000. While the view is attached, it follows stage
 * model changes and drives its own parallax animation from the ticker. The animation turns a unit
 * rotation vector by an angle that grows each tick. The view also reports land alpha from the mask
 * bitmap and builds download tasks for the landscape's files on the server.
 */
package yo.lib.gl.stage.landscape.photo;

import android.graphics.Bitmap;

import java.io.File;

import rs.lib.Logger;
import rs.lib.FloatRange;
import rs.lib.event.DataEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.gl.util.ClipRectUtils;
import rs.lib.download.FileDownloadTask;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.gl.stage.landscape.ParallaxInfo;
import yo.lib.gl.stage.landscape.parts.balloon.BalloonsPart;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;
import yo.lib.gl.stage.sky.ClassicSkyPart;
import yo.lib.model.server.LandscapeServer;

/**
 * GL stage landscape view of photo landscape.
 *
 */
public class PhotoLandscapeView extends LandscapeView {

	/**
	 * Only deltas flagging photo-landscape animation re-evaluate the parallax state.
	 */
	private EventListener<Event> onStageModelChange = event -> {
		YoStageModelDelta delta = (YoStageModelDelta)((DataEvent)event).data;
		if (delta.animatePhotoLandscapes) {
			updateParallaxAnimation();
		}
	};

	/**
	 * Each tick advances the angle by seconds × 360 × revolutions per second. For example, 40 ms
	 * at 0.1 rps adds 1.44 degrees. The angle's cosine and sine then give the rotation vector.
	 */
	private EventListener tick = new EventListener<Event>() {
		public void onEvent(Event event) {
			long ms = getYoStage().getModel().ticker.elapsedMs;
			// Ticks shorter than 40 ms still advance the animation as if 40 ms had passed.
			if (ms < 40) ms = 40;
			float elapsedTime = ms/1000.0f;
			float d = elapsedTime * 360.0f * myParallaxSpeedRps;
			myParallaxRotationAngle += d;
			float dx = (float)Math.cos(myParallaxRotationAngle * Math.PI / 180.0);
			float dy = (float)Math.sin(myParallaxRotationAngle * Math.PI / 180.0);
			setParallaxRotation(dx, dy);
		}
	};

	private float myParallaxRotationAngle = 0;
	private float myParallaxSpeedRps;
	private boolean myIsDebugParallaxAnimation = false;
	/**
	 * NaN means no debug override of the speed.
	 */
	private float myDebugParallaxSpeedRps = Float.NaN;

	public PhotoLandscapeView(Landscape landscape, LandscapeViewInfo viewInfo) {
		super(landscape, viewInfo);
		setLandParallaxRadiusVector(0, 0);
		setReadyToTransform(false);
		setOwnParallaxAnimation(true);
		setParallaxFocalLength(1);
		setParallaxDistanceToLand(1000);
		ClassicSkyPart skyPart = new ClassicSkyPart("sky");
		skyPart.setParallaxDistance(1000);
		addSkyPart(skyPart);
		PhotoLand land = new PhotoLand("land");
		land.setParallaxDistance(1000);
		addLandPart(land);

		// Balloons belong to the land part and are placed within z 300 to 800.
		BalloonsPart b = new BalloonsPart("balloons", "#first");
		b.zRange = new FloatRange(300, 800);
		land.add(b);
	}

	@Override
	protected void doAttach() {
		YoStage stage = getYoStage();
		// Removed again in doDetach. The tick listener itself is managed by
		// updateParallaxAnimation.
		stage.getModel().onChange.add(onStageModelChange);
		// update real animated parallax state
		updateParallaxAnimation();
	}

	@Override
	protected void doDetach() {
		YoStage stage = getYoStage();
		Signal<Event> signal;
		stage.getModel().onChange.remove(onStageModelChange);
		signal = stage.getModel().ticker.onTick;
		// The tick listener is registered only while the animation is active, so it is checked
		// before removal.
		if (signal.has(tick)) {
			signal.remove(tick);
		}
	}

	@Override
	protected float doGetLandPointAlpha(float x, float y) {
		// TODO: precache alpha value
		PhotoLand land = (PhotoLand) getLand();
		PhotoSprite sprite = land.getPhotoSprite();
		Bitmap bitmap = land.getMaskBitmap8();
		// Without a mask bitmap or photo sprite, every point reports alpha 0.
		if (bitmap == null) return 0;
		if (sprite == null) return 0;
		myTempPoint.set(x, y);
		// Maps the stage point into the sprite's bitmap coordinates, reusing myTempPoint in place.
		ClipRectUtils.transform(sprite, myTempPoint, myTempPoint);
		int xx = (int)myTempPoint.x;
		int yy = (int)myTempPoint.y;

		int pixel;
		if (yy < 0 || yy >= bitmap.getHeight() || xx < 0 || xx >= bitmap.getWidth()) {
			// Out-of-bounds points use pixel -1. Its alpha byte is 255, so they yield alpha 0,
			// like fully opaque mask pixels. A mask pixel with alpha 0 yields 1.
			pixel = -1;
		}
		else {
			pixel = bitmap.getPixel(xx, yy);
		}
		int pixelAlpha = (pixel >> 24) & 0xff;
		float alpha = 1 - pixelAlpha/255.0f;
		return alpha;
	}

	public PhotoLand getPhotoLand() {
		return (PhotoLand) getLand();
	}

	private void updateParallaxAnimation() {
		YoStage yoStage = getYoStage();
		ParallaxInfo info = getLandscape().info.getManifest().getDefaultView().getParallaxInfo();
		YoStageModel model = yoStage.getModel();
		// Animation needs own-animation mode, the model and stage settings, and either manifest
		// parallax info or debug mode with a parallax texture loaded.
		boolean value = isOwnParallaxAnimation() && model.toAnimatePhotoLanscapes() && yoStage.isParallaxEnabled()
			&& (info != null || (myIsDebugParallaxAnimation && getPhotoLand().haveParallaxTexture()));
		Signal<Event> signal = yoStage.getModel().ticker.onTick;
		getPhotoLand().setParallaxEnabled(value);
		if (value) {
			// Speed precedence is the default constant, then the manifest value, then the debug
			// override.
			myParallaxSpeedRps = ParallaxInfo.SPEED_RPS;
			if (info != null) myParallaxSpeedRps = info.getSpeedRps();
			if (!Float.isNaN(myDebugParallaxSpeedRps)) myParallaxSpeedRps = myDebugParallaxSpeedRps;
			// The has check keeps the tick listener from being registered twice.
			if (!signal.has(tick)) {
				signal.add(tick);
			}
		}
		else if (signal.has(tick)) {
			signal.remove(tick);
			// Stopping resets the rotation vector to zero, but myParallaxRotationAngle keeps its
			// value.
			setParallaxRotation(0, 0);
		}
	}

	public void setDebugParallaxAnimation(boolean value) {
		if (myIsDebugParallaxAnimation == value) return;
		myIsDebugParallaxAnimation = value;
		updateParallaxAnimation();
	}

	public void setDebugParallaxSpeed(float v) {
		// NaN never equals NaN, so passing NaN again still re-runs updateParallaxAnimation.
		if (myDebugParallaxSpeedRps == v ) return;
		myDebugParallaxSpeedRps = v;
		updateParallaxAnimation();
	}

	public FileDownloadTask createFileDownloadTask(String filename) {
		String prefix = getInfo().getId();
		// With a view id of v1, "mask.png" becomes "v1_mask.png".
		if (prefix != null) filename = prefix + "_" + filename;
		PhotoLandscape landscape = (PhotoLandscape) getLandscape();
		if (landscape.isDisposed()) {
			// Only logged; the download task is still built.
			Logger.logSevere("landscape is already disposed");
		}
		String url = landscape.info.getId();
		// Both the server URL and the local directory are keyed by the short id parsed from the
		// landscape's info id.
		String serverUri = LandscapeServer.resolvePhotoFileUrl(PhotoLandscape.parseShortId(url), filename);
		File destDir = LandscapeServer.resolveFile("landscape/" + PhotoLandscape.parseShortId(url));
		return new FileDownloadTask(serverUri, destDir);
	}

}
