package yo.host.prefs.app;

import yo.host.model.options.OptionsStorage;

/**
 * Whether the sliding info panel was left open.
 */
public class PanelPreferences {
	public static boolean isOpen() {
		return OptionsStorage.getBoolean("panel_open", false);
	}

	public static void setOpen(boolean value) {
		OptionsStorage.setBoolean("panel_open", value);
	}
}
