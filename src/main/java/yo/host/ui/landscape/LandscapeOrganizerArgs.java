/*
 * Reads the organizer's opening arguments from a bundle by fixed keys.
 */
package yo.host.ui.landscape;

import android.os.Bundle;

/**
 * The arguments the organizer is opened with.
 */
public class LandscapeOrganizerArgs {
	public String selectedLandscapeId;
	public String scrollToLandscapeId;
	public boolean scrollToMiddle;

	public static LandscapeOrganizerArgs fromBundle(Bundle bundle) {
		LandscapeOrganizerArgs args = new LandscapeOrganizerArgs();
		// A null bundle leaves both ids null and scrollToMiddle false.
		if (bundle == null) {
			return args;
		}
		args.selectedLandscapeId = bundle.getString("selectedLandscapeId");
		args.scrollToLandscapeId = bundle.getString("extra_scroll_to_landscape");
		args.scrollToMiddle = bundle.getBoolean("extra_scroll_to_middle", false);
		return args;
	}
}
