/*
 * Remembers whether search opens with the keyboard shown; true until a choice is stored.
 */
package yo.host.model.options;

public class SearchOptions {
	public static boolean isSearchKeyboardOpen() {
		return OptionsStorage.getBoolean("search_keyboard_open", true);
	}

	public static void setSearchKeyboardOpen(boolean value) {
		OptionsStorage.setBoolean("search_keyboard_open", value);
	}
}
