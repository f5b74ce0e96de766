/*
 * Lists the built-in landscapes as specs, each with a short id, a name, a landscape class and its
 * view's size and horizon, and builds from them the id array and, on demand, a LandscapeInfo with
 * its manifest. Every full id is the native prefix plus the short id, so findSpec, ids and create
 * all agree through getId.
 */
package yo.lib.gl.builtin;

import yo.lib.gl.landscape.StreetLifeLandscape;
import yo.lib.gl.scene.winter.WinterLandscape;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;

/**
 * The landscapes built into the app: their ids, classes and manifests. Their files lie in the
 * assets under "<root>/<short id>".
 */
public class NativeLandscapes {

	public static class LandscapeSpec {
		public final String shortId;
		public final String name;
		public final Class<? extends Landscape> landscapeClass;
		public final int width;
		public final int height;
		public final int horizonLevel;

		public LandscapeSpec(String shortId, String name, Class<? extends Landscape> landscapeClass, int width, int height, int horizonLevel) {
			this.shortId = shortId;
			this.name = name;
			this.landscapeClass = landscapeClass;
			this.width = width;
			this.height = height;
			this.horizonLevel = horizonLevel;
		}

		public String getId() {
			return LandscapeInfo.NATIVE_ID_PREFIX + shortId;
		}
	}

	public static final LandscapeSpec[] specs = new LandscapeSpec[] {
		new LandscapeSpec("village", "Village", WinterLandscape.class, 1200, 1000, 700),
		new LandscapeSpec("americana", "Americana", StreetLifeLandscape.class, 1600, 1250, 800)
	};

	/**
	 * Built at class load from specs; specs is declared above, so it is already set when buildIds
	 * runs, since static initializers run in order.
	 */
	public static final String[] ids = buildIds();

	private static String[] buildIds() {
		String[] result = new String[specs.length];
		for (int i = 0; i < specs.length; i++) {
			result[i] = specs[i].getId();
		}
		return result;
	}

	/**
	 * Linear search by full id; an unknown or null id gives null, as equals is called on the
	 * spec's id.
	 */
	public static LandscapeSpec findSpec(String id) {
		for (LandscapeSpec spec : specs) {
			if (spec.getId().equals(id)) return spec;
		}
		return null;
	}

	/**
	 * Builds the info of a built-in landscape with its manifest; assetsRoot is the assets folder
	 * that holds the landscapes.
	 */
	@SuppressWarnings("unchecked")
	public static LandscapeInfo create(String assetsRoot, LandscapeSpec spec) {
		LandscapeInfo info = new LandscapeInfo(spec.getId());
		info.setLandscapeClass((Class<Landscape>) spec.landscapeClass);
		// The landscape's files sit in a folder named by its short id, for example assetsRoot +
		// "/village".
		info.setLocalPath(assetsRoot + "/" + spec.shortId);
		LandscapeManifest manifest = new LandscapeManifest();
		manifest.setName(spec.name);
		LandscapeViewManifest view = manifest.getDefaultView();
		view.setWidth(spec.width);
		view.setHeight(spec.height);
		view.setHorizonLevel(spec.horizonLevel);
		view.setWantSky(true);
		info.setManifest(manifest);
		return info;
	}
}
