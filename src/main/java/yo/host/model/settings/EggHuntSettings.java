package yo.host.model.settings;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Logger;

import yo.host.model.options.OptionsStorage;
import yo.lib.gl.effects.eggHunt.Egg;
import yo.lib.gl.effects.eggHunt.EggHuntModel;

/**
 * The egg hunt's progress kept in the app's preferences: every egg met so far with whether it was
 * found, and whether the welcome was seen. The hunt's eggs are in the model from its start and
 * other eggs are met as their landscapes load, so loading puts the stored eggs back in the model
 * before any landscape adds them.
 */
public class EggHuntSettings {
	private static final String KEY = "egg_hunt";

	public static void load(EggHuntModel model) {
		String s = OptionsStorage.getString(KEY, null);
		if (s == null) {
			return;
		}
		try {
			JSONObject json = new JSONObject(s);
			model.welcomeSeen = json.optBoolean("welcomeSeen", false);
			JSONArray eggs = json.optJSONArray("eggs");
			if (eggs == null) {
				return;
			}
			for (int i = 0; i < eggs.length(); i++) {
				JSONObject item = eggs.getJSONObject(i);
				String landscapeId = item.getString("landscapeId");
				String name = item.getString("name");
				Egg egg = model.findEgg(landscapeId, name);
				if (egg == null) {
					egg = new Egg(landscapeId, name);
					model.addEgg(egg);
				}
				egg.found = item.optBoolean("found", false);
			}
		} catch (JSONException e) {
			Logger.logSevere("EggHuntSettings.load(), bad json: " + e.getMessage());
		}
	}

	public static void save(EggHuntModel model) {
		JSONObject json = new JSONObject();
		try {
			json.put("welcomeSeen", model.welcomeSeen);
			JSONArray eggs = new JSONArray();
			for (Egg egg : model.getEggs()) {
				JSONObject item = new JSONObject();
				item.put("landscapeId", egg.landscapeId);
				item.put("name", egg.name);
				item.put("found", egg.found);
				eggs.put(item);
			}
			json.put("eggs", eggs);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		OptionsStorage.setString(KEY, json.toString());
	}
}
