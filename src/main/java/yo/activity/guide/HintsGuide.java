package yo.activity.guide;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.time.Moment;

import yo.app.App;

/**
 * The time-swipe hint on the main screen: once started it waits for the user to move the time
 * away from "live", and then it is complete. events tells of each change of state.
 */
public class HintsGuide {
    public Signal<Event> events = new Signal<>();

    private final App myApp;
    private Moment myMoment;
    private boolean myIsStarted;
    private boolean myIsComplete;
    private final EventListener<Event> onMomentChange = event -> onMomentChanged();

    public HintsGuide(App app) {
        myApp = app;
    }

    public void dispose() {
        stopWatching();
    }

    /**
     * Must run on the app thread, where the moment model lives.
     */
    public void start() {
        if (myIsStarted || myIsComplete) {
            return;
        }
        myIsStarted = true;
        myMoment = myApp.getModel().getMomentModel().moment;
        myMoment.onChange.add(onMomentChange);
        events.dispatch(null);
    }

    public boolean isComplete() {
        return myIsComplete;
    }

    private void onMomentChanged() {
        if (myMoment.isLive()) {
            return;
        }
        myIsComplete = true;
        stopWatching();
        events.dispatch(null);
    }

    private void stopWatching() {
        if (myMoment != null) {
            myMoment.onChange.remove(onMomentChange);
            myMoment = null;
        }
        myIsStarted = false;
    }
}
