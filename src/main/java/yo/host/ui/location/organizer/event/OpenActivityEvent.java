package yo.host.ui.location.organizer.event;

import android.os.Bundle;

import rs.lib.event.Event;

/**
 * Asks the host to open a screen for the organizer: the request code and the extras to put.
 */
public class OpenActivityEvent extends Event {
    public int requestCode;
    public Bundle extras;

    public OpenActivityEvent(int requestCode, Bundle extras) {
        super(Companion.getDefaultType());
        this.requestCode = requestCode;
        this.extras = extras;
    }
}
