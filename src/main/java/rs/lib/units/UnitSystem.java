/*
 * Holds one named set of display units, mapping each aspect such as "temperature" to a unit id
 * such as "c", plus a pressure level. Changes made through setUnit, readJson or setPressureLevel
 * schedule a deferred validator on the shared dispatcher. When the validator runs, it dispatches
 * the changed signal; invalidate runs it at once instead. readJson and writeJson share one shape:
 * an "aspect" array of id/unit objects and a "pressureLevel" object holding "value".
 */
package rs.lib.units;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Logger;
import rs.lib.RsSystemContext;
import rs.lib.util.Utils;

public class UnitSystem {
	private String id;
	private String title;
	public rs.lib.event.Signal changed;
	private HashMap<String, String> units;
	private rs.lib.thread.DeferredRunnable validator;
	private String pressureLevel = "sea";

	public UnitSystem(String id, String title, HashMap<String, String> units) {
		this.id = id;
		this.title = title;
		this.units = units;
		// The validator posts validateTask on the dispatcher from RsSystemContext, so that context
		// must exist before any unit system is built.
		validator = new rs.lib.thread.DeferredRunnable(validateTask, "UnitSystem.validate()", RsSystemContext.getInstance().dispatcher);
		changed = new rs.lib.event.Signal<Object>();
	}
	
	public void setUnit(String aspect, String unit) {
		units.put(aspect, unit);
		validator.scheduleOnController();
	}
	
	public String getUnit(String aspect) {
		String u = units.get(aspect);
		if(u == null) {
			// An unknown aspect is logged and null is returned, so callers get null rather than an
			// exception.
			Logger.logSevere("UnitSystem.getUnit(), aspect not found, id=" + aspect);
		}
		
		return u;
	}
	
	public boolean readJson(JSONObject data) throws JSONException {
		if (data == null)
			return false;
		
		// The map is replaced, not merged, so aspects absent from the JSON are gone after this
		// call.
		units = new HashMap<String, String>();
		
		JSONArray aspect = rs.lib.json.JsonUtils.toJsonArray(data.get("aspect"));
		
		int n = aspect.length();
		for(int i=0; i < n; i++) {
			JSONObject o = aspect.getJSONObject(i);

			String id = rs.lib.json.JsonUtils.getString(o, "id");
			String unit = rs.lib.json.JsonUtils.getString(o, "unit");
			units.put(id, unit);
			validator.scheduleOnController();
		}
		
		JSONObject pl = rs.lib.json.JsonUtils.getJsonObject(data, "pressureLevel");
		pressureLevel = rs.lib.json.JsonUtils.getString(pl, "value");
		// Here id is the field, because the loop's local id is out of scope. A missing value gives
		// "sea", or "location" for the system with id "russia".
		if (pressureLevel == null) {
			pressureLevel = "sea";
			if ("russia".equals(id))
				pressureLevel = "location";
		}
		
		return true;
	}

	public void writeJson(JSONObject json) throws JSONException {
		if (json == null)
			return;
	
		
		JSONArray aspect = new JSONArray();
		json.put("aspect", aspect);
		// Entries come out in HashMap order, so the array order may differ between runs.
		for(String id : units.keySet()) {
			String unit = units.get(id);	
			JSONObject o = new JSONObject();
			
			rs.lib.json.JsonUtils.putString(o, "id", id);
			rs.lib.json.JsonUtils.putString(o, "unit", unit);
			aspect.put(o);
		}
		
		JSONObject pl = new JSONObject();
		rs.lib.json.JsonUtils.putString(pl, "value", pressureLevel);
		json.put("pressureLevel", pl);
	}
	
	public void invalidate() {
		validator.runImmediately();
	}

	private void notifyChanged() {
		changed.dispatch(null);
	}

	private Runnable validateTask = new Runnable() {

		@Override
		public void run() {
			notifyChanged();
		}
	};

	public String getId() {
		return id;
	}
	
	public String getDisplayTitle() {
		if ("USA".equals(title)) {
			// The "USA" title becomes "Imperial (USA)" only when the platform language is "en".
			if ("en".equals(rs.lib.locale.Platform.getLanguage(rs.lib.locale.Platform.getLocale()))) {
				return "Imperial (USA)";
			}
		}
		
		return title;
	}
	
	public boolean isShowPlusSign () {
		return rs.lib.locale.Platform.isRussia()  && "c".equals(this.getUnit("temperature"));
	}
	
	/**
	 * Only Celsius and Fahrenheit are degrees; a temperature in any other unit takes no degree sign.
	 */
	public boolean omitsDegreeSign() {
		String t = getUnit("temperature");
		return !"c".equals(t) && !"f".equals(t);
	}
	
	public void setPressureLevel(String value) {
		// Utils.equal treats two nulls as equal, so setting the same value again, null included,
		// schedules nothing.
		if (Utils.equal(pressureLevel, value))
			return;
		validator.scheduleOnController();
		pressureLevel = value;
	}
	
	public String getPressureLevel() {
		return pressureLevel;
	}
	
	@Override
	public String toString() {
		String r = "";
		for(String key : units.keySet()) {
			r = r + key + "=" + units.get(key) + "\n";
		}
		r = r + "pressureLevel=" + pressureLevel + "\n";
		r = r + "showPlusSign=" + isShowPlusSign();
		
		return r;
	}

	
}
