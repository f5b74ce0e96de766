package yo.app;

import rs.lib.locale.Platform;
import rs.lib.units.UnitSystem;
import rs.lib.units.UnitSystemManager;
import yo.host.model.options.OptionsStorage;

/**
 * The unit system the user chose, kept in the options and applied to UnitSystemManager, which the
 * weather texts read. Until a choice is made the system follows the device's region.
 */
public class AppUnits {
	public static final String[] SYSTEM_IDS = new String[] {"us", "metric", "uk", "finland", "russia"};

	private static final String KEY = "unit_system";

	/**
	 * Applies the stored choice; called once the options are open.
	 */
	public static void load() {
		UnitSystemManager.getInstance().switchUnitSystem(getUnitSystemId());
	}

	public static String getUnitSystemId() {
		String id = OptionsStorage.getString(KEY, null);
		if (id == null || UnitSystemManager.getInstance().findUnitSystem(id) == null) {
			id = UnitSystemManager.getInstance().detectUnitSystemId();
		}
		return id;
	}

	public static void setUnitSystemId(String id) {
		if (UnitSystemManager.getInstance().findUnitSystem(id) == null) {
			throw new IllegalArgumentException("Unknown unit system, id=" + id);
		}
		OptionsStorage.setString(KEY, id);
		UnitSystemManager.getInstance().switchUnitSystem(id);
	}

	public static String getUnitsLabel() {
		UnitSystem system = UnitSystemManager.getInstance().findUnitSystem(getUnitSystemId());
		return Platform.localize(system.getDisplayTitle());
	}
}
