package yo.lib.gl.stage.landscape;

import android.net.Uri;

import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeLoadTask;

/**
 * Chooses how a landscape is loaded: a landscape with a class of its own (the built-in ones) is
 * built from its class, any other is a photo landscape.
 */
public class LandscapeLoadTaskFactory {

	public static LandscapeLoadTask build(YoStage stage, String landscapeId) {
		LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeId);
		if (LandscapeInfo.isNative(landscapeId) || (info != null && info.getLandscapeClass() != null)) {
			return new LandscapeClassLoadTask(stage, landscapeId);
		}
		return new PhotoLandscapeLoadTask(stage, Uri.parse(landscapeId));
	}
}
