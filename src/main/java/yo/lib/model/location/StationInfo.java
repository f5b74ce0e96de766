package yo.lib.model.location;

import org.json.JSONObject;

/**
 * A weather station: an airport (METAR) or a personal weather station, whose id then carries the
 * "pws:" prefix. JSON {"id", "name", "type"}, type "pws" for a personal station.
 */
public class StationInfo {
	public static final String PWS_PREFIX = "pws:";

	private String myId;
	private String myName;
	private String myType;

	public StationInfo(String id, String name, String type) {
		myId = id;
		myName = name;
		myType = type;
	}

	/**
	 * Null for a null node or a node without id.
	 */
	public static StationInfo fromJson(JSONObject json) {
		if (json == null) return null;
		String id = json.optString("id", null);
		if (id == null) return null;
		return new StationInfo(id, json.optString("name", null), json.optString("type", null));
	}

	public String getId() {
		return myId;
	}

	/**
	 * The id without the "pws:" prefix.
	 */
	public String getCleanId() {
		if (myId != null && myId.startsWith(PWS_PREFIX)) return myId.substring(PWS_PREFIX.length());
		return myId;
	}

	public String getName() {
		return myName;
	}

	public boolean isPws() {
		return "pws".equals(myType) || (myId != null && myId.startsWith(PWS_PREFIX));
	}

	public void writeJson(JSONObject json) {
		try {
			json.put("id", myId);
			json.putOpt("name", myName);
			json.putOpt("type", myType);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String toString() {
		return "id=" + myId + ", name=" + myName + ", type=" + myType;
	}
}
