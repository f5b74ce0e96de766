package yo.host.ui.location.organizer.event;

import android.content.Intent;

import rs.lib.event.Event;

/**
 * The result of a landscape pick made from the organizer: result code and data.
 */
public class LandscapeResultEvent extends Event {
    public int resultCode;
    public Intent data;

    public LandscapeResultEvent(int resultCode, Intent data) {
        super(Companion.getDefaultType());
        this.resultCode = resultCode;
        this.data = data;
    }
}
