/*
 * Base badge widget: subclasses dispatch on changeEvent; by default it is inactive and update does
 * nothing.
 */
package yo.app.b.widgets;

import rs.lib.event.Signal;
import rs.lib.gl.ui.Widget;

public class OverlayWidget extends Widget {
    public final Signal changeEvent = new Signal<>();

    public boolean isActive() {
        return false;
    }
    public void update() {

    }
}
