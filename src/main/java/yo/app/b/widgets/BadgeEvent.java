/*
 * Event of type "badge" carrying the overlay widget whose state changed.
 */
package yo.app.b.widgets;

import rs.lib.event.Event;

public class BadgeEvent extends Event {
    public OverlayWidget widget;

    public BadgeEvent(OverlayWidget widget) {
        super("badge");
        this.widget = widget;
    }

}
