package yo.host;

import android.app.AlertDialog;

import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.locale.Platform;
import yo.app.PermissionManager;

/**
 * The location permission wizard of the guides: it may be skipped ("Not now"), and it records
 * when it was answered (time, 0 when the permission was given) for the guide to ask again later.
 */
public class LocationWizard extends LocationPermissionWizard {
	public Signal<Event> events = new Signal<>();
	public long time = 0;

	private boolean myIsSkippable = false;

	public LocationWizard(PermissionManager permissionManager, int requestCode) {
		super(permissionManager, requestCode);
	}

	public void setSkippable(boolean value) {
		myIsSkippable = value;
	}

	@Override
	protected void addNegativeButton(AlertDialog.Builder builder) {
		if (myIsSkippable) {
			builder.setNegativeButton(Platform.translate("Not now"), (dialog, which) -> finish(false));
		} else {
			super.addNegativeButton(builder);
		}
	}

	public void stop() {
		cancel();
	}

	@Override
	protected void finish(boolean granted) {
		if (isFinished()) {
			return;
		}
		time = granted ? 0 : System.currentTimeMillis();
		super.finish(granted);
		events.dispatch(new Event(Event.CHANGE));
	}
}
