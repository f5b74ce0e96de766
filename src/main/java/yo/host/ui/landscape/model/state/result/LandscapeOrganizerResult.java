/*
 * Holds the landscape organizer's outcome in public fields and copies it into a result Intent with
 * fillIntent; the result code is left out, as are landscapeChanged, landscapeDeleted and
 * organizerReset, so only six fields reach the extras.
 */
package yo.host.ui.landscape.model.state.result;

import android.app.Activity;
import android.content.Intent;

/**
 * What the organizer closed with; fillIntent writes it as the extras the main screen reads.
 */
public class LandscapeOrganizerResult {
	/**
	 * The only constructor overwrites this initializer, so the value passed to it is what counts.
	 */
	public int resultCode = Activity.RESULT_CANCELED;
	public String selectedLandscapeId;
	public boolean landscapeChanged;
	public boolean landscapeDeleted;
	public boolean organizerReset;
	public boolean landscapeModified;
	public boolean landscapeUnlocked;
	public String landscapeName;
	public boolean selectToGeoLocation;
	/**
	 * Starts true, so the discovery extra is put as true unless the field is cleared before
	 * fillIntent.
	 */
	public boolean galleryAndCameraButtonsDiscovery = true;

	public LandscapeOrganizerResult(int resultCode) {
		this.resultCode = resultCode;
	}

	public void fillIntent(Intent intent) {
		// The two string extras are put only when non-null; the boolean extras are put every time,
		// false included.
		if (selectedLandscapeId != null) {
			intent.putExtra("selectedLandscapeId", selectedLandscapeId);
		}
		intent.putExtra("extra_landscape_modified", landscapeModified);
		intent.putExtra("extra_landscape_unlocked", landscapeUnlocked);
		if (landscapeName != null) {
			intent.putExtra("extra_landscape_name", landscapeName);
		}
		intent.putExtra("extra_select_to_geo_location", selectToGeoLocation);
		intent.putExtra("extra_gallery_and_camera_buttons_discovery", galleryAndCameraButtonsDiscovery);
	}
}
