package yo.host.model.prefs;

import yo.host.model.settings.EggHuntSettings;
import yo.lib.gl.effects.eggHunt.EggHuntModel;

/**
 * Saves the egg hunt's progress for the guides; the same store the stage loads it from.
 */
public class EggHuntPrefs {
	public static void save(EggHuntModel model) {
		EggHuntSettings.save(model);
	}
}
