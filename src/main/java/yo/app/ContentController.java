package yo.app;

import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.time.Moment;

/**
 * What the main screen shows: the moment of the shown location, back to live on reset; and whether
 * the content is blocked (a game plays over the screen), which hides the HUD's live button and
 * precipitation chance.
 */
public class ContentController {
    public final Signal<Event> onBlockedChange = new Signal<>();

    private final App myApp;
    private boolean myIsBlocked = false;

    public ContentController(App app) {
        myApp = app;
    }

    public boolean isBlocked() {
        return myIsBlocked;
    }

    public void setBlocked(boolean value) {
        if (myIsBlocked == value) return;
        myIsBlocked = value;
        onBlockedChange.dispatch(new Event(Event.CHANGE));
    }

    /**
     * Back to the live moment.
     */
    public void reset() {
        Moment moment = myApp.getModel().getLocationInfo().moment;
        moment.reset();
        // the moment's day and weather follow it
        myApp.getModel().getLocationInfo().apply();
    }
}
