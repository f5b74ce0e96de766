/*
 * Holds one location id behind synchronized accessors so threads can share it, and reads or writes
 * it as the "locationId" field of a JSON object.
 */
package yo.lib.model.location;

import org.json.JSONObject;

import rs.lib.json.JsonUtils;
import rs.lib.util.Utils;

public class IpLocationInfo {

	private String myLocationId = null;

	public synchronized void setLocationId(String value) {
		if (Utils.equal(myLocationId, value)) return;
		myLocationId = value;
	}

	public synchronized String getLocationId() {
		return myLocationId;
	}

	/**
	 * Returns false only for a null object. Otherwise the id is always replaced by whatever
	 * getString yields.
	 */
	public synchronized boolean readJson(JSONObject json) {

		if (json == null){
			return false;
		}

		String locationId = JsonUtils.getString(json, "locationId");
		myLocationId = locationId;
		return true;
	}

	public synchronized void writeJson(JSONObject json){
		JsonUtils.putString(json, "locationId", myLocationId);
	}

}
