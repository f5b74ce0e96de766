/*
 * Room type converters for the objects the entities store. Each direction maps null to null. A
 * LocationInfo goes through its own writeJson and readJson, a server group goes through a new
 * Gson, and orientation info goes through LandscapeInfoEntityConverter.
 */
package yo.lib.model.database;

import androidx.room.TypeConverter;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import yo.lib.gl.stage.landscape.LandscapeViewInfo;
import yo.lib.model.landscape.api.model.ServerGroupInfo;
import yo.lib.model.landscape.cache.LandscapeInfoEntityConverter;
import yo.lib.model.location.LocationInfo;

/**
 * Column forms of the objects the entities hold: a LocationInfo as its JSON, a server group as
 * Gson JSON.
 */
public class DatabaseConverters {
	@TypeConverter
	public static String fromLocationInfo(LocationInfo info) {
		if (info == null) return null;
		JSONObject json = new JSONObject();
		info.writeJson(json);
		return json.toString();
	}

	@TypeConverter
	public static LocationInfo toLocationInfo(String s) {
		if (s == null) return null;
		try {
			// A malformed string, or JSON that readJson rejects, reads as a missing value (null)
			// rather than throwing out of the database read.
			LocationInfo info = new LocationInfo(null);
			if (!info.readJson(new JSONObject(s))) return null;
			return info;
		} catch (JSONException e) {
			return null;
		}
	}

	@TypeConverter
	public static String fromServerGroupInfo(ServerGroupInfo info) {
		return info == null ? null : new Gson().toJson(info);
	}

	@TypeConverter
	public static ServerGroupInfo toServerGroupInfo(String s) {
		return s == null ? null : new Gson().fromJson(s, ServerGroupInfo.class);
	}

	@TypeConverter
	public static String fromOrientationInfo(LandscapeViewInfo.OrientationInfo info) {
		return info == null ? null : LandscapeInfoEntityConverter.stringFromOrientationInfo(info);
	}

	@TypeConverter
	public static LandscapeViewInfo.OrientationInfo toOrientationInfo(String s) {
		// Null strings are passed on too, so null handling here rests on
		// orientationInfoFromString.
		return LandscapeInfoEntityConverter.orientationInfoFromString(s);
	}
}
