/*
 * Reads and writes a landscape's manifest JSON. loadJson reads a whole stream as UTF-8 and fills a
 * fresh manifest through readJson; toJson rebuilds the same layout; saveJson writes it into the
 * current zip entry. The views list starts with the default view, created by the constructor, and
 * readJson appends any further views from "views" after it. The framing of each orientation sits
 * in an optional OrientationInfo, chosen by the number 1 or 2.
 */
package yo.lib.gl.stage.landscape;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.zip.ZipOutputStream;

import rs.lib.display.FloatPoint;
import rs.lib.display.PointD;

/**
 * Landscape manifest, the "landscape.ywlj" JSON of a landscape: name, type, version, the views
 * (the first is the default one) and the framing for each screen orientation.
 * The default view's fields sit at the top level of the JSON, further views in "views".
 */
public class LandscapeManifest {
	private String myName;
	private String myType;
	/**
	 * The version is 1 both here and when the JSON has no "version".
	 */
	private int myVersion = 1;
	private ArrayList<LandscapeViewManifest> myViews = new ArrayList<>();
	private OrientationInfo myPortraitInfo;
	private OrientationInfo myLandscapeInfo;

	public LandscapeManifest() {
		myViews.add(new LandscapeViewManifest());
	}

	/**
	 * Reads the stream to its end but does not close it. A parse error comes out as an IOException
	 * with the JSONException as its cause.
	 */
	public static LandscapeManifest loadJson(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		try {
			JSONObject json = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
			LandscapeManifest manifest = new LandscapeManifest();
			manifest.readJson(json);
			return manifest;
		} catch (JSONException e) {
			throw new IOException("landscape manifest parse error", e);
		}
	}

	/**
	 * Top-level fields are read into the existing default view. Views from "views" are added after
	 * whatever the list already holds, which for a new manifest is only the default view.
	 */
	public void readJson(JSONObject json) {
		// The has check keeps a missing name or type null rather than optString's fallback.
		myName = json.has("name") ? json.optString("name") : null;
		myType = json.has("type") ? json.optString("type") : null;
		myVersion = json.optInt("version", 1);
		getDefaultView().readJson(json, true);
		JSONArray views = json.optJSONArray("views");
		if (views != null) {
			for (int i = 0; i < views.length(); i++) {
				JSONObject viewJson = views.optJSONObject(i);
				// Array entries that are not JSON objects are skipped.
				if (viewJson == null) continue;
				LandscapeViewManifest view = new LandscapeViewManifest();
				view.readJson(viewJson, false);
				myViews.add(view);
			}
		}
		// A missing or non-object "portrait" or "landscape" key yields null framing.
		myPortraitInfo = OrientationInfo.fromJson(json.optJSONObject("portrait"));
		myLandscapeInfo = OrientationInfo.fromJson(json.optJSONObject("landscape"));
	}

	public JSONObject toJson() throws JSONException {
		JSONObject json = new JSONObject();
		if (myName != null) json.put("name", myName);
		if (myType != null) json.put("type", myType);
		json.put("version", myVersion);
		// The default view writes straight into the top-level object. Only views from index 1 on
		// go into "views", and the key is left out when there are none.
		getDefaultView().writeJson(json);
		if (myViews.size() > 1) {
			JSONArray views = new JSONArray();
			for (int i = 1; i < myViews.size(); i++) {
				JSONObject viewJson = new JSONObject();
				myViews.get(i).writeJson(viewJson);
				views.put(viewJson);
			}
			json.put("views", views);
		}
		if (myPortraitInfo != null) json.put("portrait", myPortraitInfo.toJson());
		if (myLandscapeInfo != null) json.put("landscape", myLandscapeInfo.toJson());
		return json;
	}

	/**
	 * Writes the JSON into the current zip entry; the stream stays open.
	 */
	public void saveJson(ZipOutputStream out) throws IOException {
		try {
			// The caller owns the zip entry and must close it after this write.
			out.write(toJson().toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Index 0 is the default view; readJson and toJson both read and write it there.
	 */
	public LandscapeViewManifest getDefaultView() {
		return myViews.get(0);
	}

	public ArrayList<LandscapeViewManifest> getViews() {
		return myViews;
	}

	public String getName() {
		return myName;
	}

	public void setName(String value) {
		myName = value;
	}

	/**
	 * "picture" for photo landscapes, null for the built-in ones.
	 */
	public String getType() {
		return myType;
	}

	public void setType(String value) {
		myType = value;
	}

	public int getVersion() {
		return myVersion;
	}

	/**
	 * orientation: 1 is portrait, 2 is landscape; null when the manifest does not frame it.
	 */
	public OrientationInfo getOrientationInfo(int orientation) {
		// 1 returns the portrait framing and 2 the landscape one; any other number, such as 0 or
		// 3, throws IllegalArgumentException.
		switch (orientation) {
			case 1:
				return myPortraitInfo;
			case 2:
				return myLandscapeInfo;
		}
		throw new IllegalArgumentException("orientation=" + orientation);
	}

	public void setOrientationInfo(int orientation, OrientationInfo info) {
		switch (orientation) {
			case 1:
				myPortraitInfo = info;
				break;
			case 2:
				myLandscapeInfo = info;
				break;
			default:
				throw new IllegalArgumentException("orientation=" + orientation);
		}
	}

	/**
	 * Drops the framing of both orientations, so the photo is shown with the default one.
	 */
	public void resetDisplayModeParams() {
		myPortraitInfo = null;
		myLandscapeInfo = null;
	}

	@Override
	public String toString() {
		return "name=" + myName + ", type=" + myType + ", version=" + myVersion + ", views=" + myViews.size();
	}

	/**
	 * Framing of the photo for one orientation: the pivot point put at the bottom center of the
	 * screen, and the size of the part left undisclosed by the HUD, both in photo pixels.
	 */
	public static class OrientationInfo {
		/**
		 * The pivot starts at (0, 0) and is written by every toJson. The undisclosed size stays
		 * null until it is set or read from JSON.
		 */
		private FloatPoint myPivot = new FloatPoint();
		private FloatPoint myUndisclosedSize;

		public FloatPoint getPivot() {
			return myPivot;
		}

		public void setPivot(PointD p) {
			// Stores the x and y of p in a new FloatPoint, so later changes to p do not reach the
			// pivot.
			myPivot = new FloatPoint(p.x, p.y);
		}

		public FloatPoint getUndisclosedSize() {
			return myUndisclosedSize;
		}

		public void setUndisclosedSize(FloatPoint value) {
			myUndisclosedSize = value;
		}

		public OrientationInfo copy() {
			OrientationInfo info = new OrientationInfo();
			// Both points are rebuilt, so the copy shares no FloatPoint with the original.
			info.myPivot = new FloatPoint(myPivot.offsetX, myPivot.offsetY);
			if (myUndisclosedSize != null) {
				info.myUndisclosedSize = new FloatPoint(myUndisclosedSize.offsetX, myUndisclosedSize.offsetY);
			}
			return info;
		}

		/**
		 * Pivots must match exactly by float ==. Two null sizes count as equal, while one null and
		 * one set size count as different.
		 */
		public boolean equals(OrientationInfo other) {
			if (other == null) return false;
			if (myPivot.offsetX != other.myPivot.offsetX || myPivot.offsetY != other.myPivot.offsetY) return false;
			if (myUndisclosedSize == null || other.myUndisclosedSize == null) {
				return myUndisclosedSize == other.myUndisclosedSize;
			}
			return myUndisclosedSize.offsetX == other.myUndisclosedSize.offsetX
				&& myUndisclosedSize.offsetY == other.myUndisclosedSize.offsetY;
		}

		/**
		 * A missing "pivot" keeps (0, 0), and a missing coordinate inside it reads as 0. "width"
		 * and "height" go into offsetX and offsetY of the size.
		 */
		static OrientationInfo fromJson(JSONObject json) {
			if (json == null) return null;
			OrientationInfo info = new OrientationInfo();
			JSONObject pivot = json.optJSONObject("pivot");
			if (pivot != null) {
				info.myPivot = new FloatPoint((float) pivot.optDouble("x", 0), (float) pivot.optDouble("y", 0));
			}
			JSONObject size = json.optJSONObject("undisclosedSize");
			if (size != null) {
				info.myUndisclosedSize = new FloatPoint((float) size.optDouble("width", 0), (float) size.optDouble("height", 0));
			}
			return info;
		}

		JSONObject toJson() throws JSONException {
			JSONObject json = new JSONObject();
			JSONObject pivot = new JSONObject();
			// Floats are widened to double for the JSON, and fromJson narrows them back to float.
			pivot.put("x", (double) myPivot.offsetX);
			pivot.put("y", (double) myPivot.offsetY);
			json.put("pivot", pivot);
			// The size key is left out while unset, and fromJson then leaves the size null.
			if (myUndisclosedSize != null) {
				JSONObject size = new JSONObject();
				size.put("width", (double) myUndisclosedSize.offsetX);
				size.put("height", (double) myUndisclosedSize.offsetY);
				json.put("undisclosedSize", size);
			}
			return json;
		}
	}
}
