package yo.activity.guide;

import yo.activity.MainFragment;

/**
 * The main screen the guides currently run in, set by its GuideController.
 */
public class MainFragments {
	private static MainFragment ourCurrent;

	public static MainFragment current() {
		if (ourCurrent == null) {
			throw new IllegalStateException("no main fragment");
		}
		return ourCurrent;
	}

	static void setCurrent(MainFragment fragment) {
		ourCurrent = fragment;
	}

	static void clear(MainFragment fragment) {
		if (ourCurrent == fragment) {
			ourCurrent = null;
		}
	}
}
