package yo.lib.gl.stage.landscape;

/**
 * Runtime state of one view of a landscape (the default view or e.g. the night view), bound to the
 * view manifest.
 */
public class LandscapeViewInfo {
	public static final String ID_NIGHT = "night";

	private LandscapeInfo myLandscapeInfo;
	private LandscapeViewManifest myManifest;

	public LandscapeViewInfo(LandscapeInfo landscapeInfo) {
		myLandscapeInfo = landscapeInfo;
	}

	/**
	 * The default view has no id, so its file names get no prefix.
	 */
	public String getId() {
		if (myManifest == null) return null;
		return myManifest.getId();
	}

	public LandscapeInfo getLandscapeInfo() {
		return myLandscapeInfo;
	}

	public LandscapeViewManifest getManifest() {
		return myManifest;
	}

	public void setManifest(LandscapeViewManifest manifest) {
		myManifest = manifest;
	}

	/**
	 * The user's zoom and pan for one screen orientation; null transform means the default one.
	 */
	public static class OrientationInfo {
		public LandscapeTransform transform;

		public OrientationInfo copy() {
			OrientationInfo info = new OrientationInfo();
			if (transform != null) {
				info.transform = new LandscapeTransform(transform);
			}
			return info;
		}
	}
}
