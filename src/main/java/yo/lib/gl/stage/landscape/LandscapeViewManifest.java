package yo.lib.gl.stage.landscape;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Range;

/**
 * Static description of one landscape view, read from the landscape manifest: the land size in
 * vector units, the horizon, the sky, the photo credits and the optional depth and parallax maps.
 */
public class LandscapeViewManifest {
	private String myId;
	private int myWidth = -1;
	private int myHeight = -1;
	private int myHorizonLevel = -1;
	private boolean myWantSky = false;
	private int myRotation = 0;
	private int myEntranceMode = 0;
	private String myPhotoAuthor;
	private String myPhotoUrl;
	private Range mySkyLevelRange;
	private DepthInfo myDepthInfo;
	private ParallaxInfo myParallaxInfo;

	public LandscapeViewManifest() {
	}

	public LandscapeViewManifest(String id) {
		myId = id;
	}

	public String getId() {
		return myId;
	}

	public int getWidth() {
		return myWidth;
	}

	public void setWidth(int value) {
		myWidth = value;
	}

	public int getHeight() {
		return myHeight;
	}

	public void setHeight(int value) {
		myHeight = value;
	}

	/**
	 * -1 when the horizon is not set.
	 */
	public int getHorizonLevel() {
		return myHorizonLevel;
	}

	public void setHorizonLevel(int value) {
		myHorizonLevel = value;
	}

	public boolean isHorizonLevelSet() {
		return myHorizonLevel != -1;
	}

	public void resetHorizonLevel() {
		myHorizonLevel = -1;
	}

	public boolean wantSky() {
		return myWantSky;
	}

	public void setWantSky(boolean value) {
		myWantSky = value;
	}

	/**
	 * Photo rotation in degrees, one of 0, 90, 180, 270.
	 */
	public int getRotation() {
		return myRotation;
	}

	/**
	 * Turns the photo by the given degrees (a multiple of 90, negative turns counterclockwise).
	 * Width and height swap on a quarter turn.
	 */
	public void rotate(int degrees) {
		if (degrees % 90 != 0) throw new IllegalArgumentException("degrees=" + degrees);
		myRotation = ((myRotation + degrees) % 360 + 360) % 360;
		if ((degrees / 90) % 2 != 0) {
			int w = myWidth;
			myWidth = myHeight;
			myHeight = w;
		}
	}

	/**
	 * 0 means the view enters with a delay, 1 at once.
	 */
	public int getEntranceMode() {
		return myEntranceMode;
	}

	public String getPhotoAuthor() {
		return myPhotoAuthor;
	}

	public String getPhotoUrl() {
		return myPhotoUrl;
	}

	public Range getSkyLevelRange() {
		return mySkyLevelRange;
	}

	public DepthInfo getDepthInfo() {
		return myDepthInfo;
	}

	public ParallaxInfo getParallaxInfo() {
		return myParallaxInfo;
	}

	/**
	 * The default view's fields lie at the top of the manifest, where "id" names the landscape,
	 * not the view: the default view keeps no id.
	 */
	public void readJson(JSONObject json, boolean isDefault) {
		if (!isDefault && json.has("id")) myId = json.optString("id");
		myWidth = json.optInt("width", myWidth);
		myHeight = json.optInt("height", myHeight);
		myHorizonLevel = json.optInt("horizonLevel", myHorizonLevel);
		myWantSky = json.optBoolean("wantSky", myWantSky);
		myRotation = json.optInt("rotation", myRotation);
		myEntranceMode = json.optInt("entranceMode", myEntranceMode);
		myPhotoAuthor = json.has("photoAuthor") ? json.optString("photoAuthor") : myPhotoAuthor;
		myPhotoUrl = json.has("photoUrl") ? json.optString("photoUrl") : myPhotoUrl;
		JSONObject range = json.optJSONObject("skyLevelRange");
		if (range != null) {
			mySkyLevelRange = new Range((float) range.optDouble("min", 0), (float) range.optDouble("max", 0));
		}
		myDepthInfo = DepthInfo.fromJson(json.optJSONObject("depth"));
		myParallaxInfo = ParallaxInfo.fromJson(json.optJSONObject("parallax"));
	}

	public void writeJson(JSONObject json) throws JSONException {
		if (myId != null) json.put("id", myId);
		json.put("width", myWidth);
		json.put("height", myHeight);
		if (myHorizonLevel != -1) json.put("horizonLevel", myHorizonLevel);
		json.put("wantSky", myWantSky);
		if (myRotation != 0) json.put("rotation", myRotation);
		if (myEntranceMode != 0) json.put("entranceMode", myEntranceMode);
		if (myPhotoAuthor != null) json.put("photoAuthor", myPhotoAuthor);
		if (myPhotoUrl != null) json.put("photoUrl", myPhotoUrl);
		if (mySkyLevelRange != null) {
			JSONObject range = new JSONObject();
			range.put("min", (double) mySkyLevelRange.getMin());
			range.put("max", (double) mySkyLevelRange.getMax());
			json.put("skyLevelRange", range);
		}
		if (myDepthInfo != null) json.put("depth", myDepthInfo.toJson());
		if (myParallaxInfo != null) json.put("parallax", myParallaxInfo.toJson());
	}
}
