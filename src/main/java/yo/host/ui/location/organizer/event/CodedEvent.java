/*
 * Event of the default type carrying an integer code and a Bundle of data.
 */
package yo.host.ui.location.organizer.event;

import android.os.Bundle;

import rs.lib.event.Event;

public class CodedEvent extends Event {
    public int code;
    public Bundle data;

    public CodedEvent(int code, Bundle data) {
        super(Companion.getDefaultType());
        this.code = code;
        this.data = data;
    }
}
